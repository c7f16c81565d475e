/*
 * Groups string and numeric constants under nested objects, referenced as Constant.Group.NAME.
 * Each string value serves as a key or tag, so editing one changes every lookup that uses it.
 */
package com.tellevio.exiftoolforWA

object Constant {
    object IndexingWorker {
        const val TAG = "indexing_worker"
        const val PROG_PARAMETER_INDEXED_IMGS_COUNT = "prog_param_indexed_imgs_count"
    }

    object OptimizationWorker {
        const val TAG = "optimization_worker"
        const val PROG_PARAMETER_OPTIMIZED_IMGS_COUNT = "prog_param_optimized_imgs_count"
        /**
         * Succeeded and failed counts have separate keys, so each total is stored and read on its
         * own.
         */
        const val PARAMETER_OPTIMIZATION_SUCCEEDED_IMAGES_COUNT =
            "param_optimization_succeeded_images_count"
        const val PARAMETER_OPTIMIZATION_FAILED_IMAGES_COUNT =
            "param_optimization_failed_images_count"
    }

    object BackupWorker {
        const val TAG = "backup_worker"
        const val PROG_PARAMETER_BACKED_UP_IMGS_COUNT = "prog_param_backed_up_imgs_count"
        const val PARAMETER_BACKUP_URI = "param_backup_file_uri"
    }

    object NotificationActions {
        const val REQUEST_CODE_CANCEL_OPTIMIZATION = 801
    }

    /**
     * Values saved earlier stay under the old text, so renaming a key here leaves them unread.
     */
    object SharedPreferences {
        const val SERVICE_STATE = "serviceState"
        const val LAST_OPTIMIZATION_KEY = "lastOptimizationDoneTimestamp"
    }

    object AnalyticEvents {
        const val EVENT_NO_INTENT_TO_CREATE_BACKUP = "no_intent_to_create_backup"
        const val EVENT_INTENT_TO_CREATE_BACKUP = "intent_to_create_backup"
        const val REVIEW_VIA_INAPP_API = "review_via_inapp_api"
    }
}
