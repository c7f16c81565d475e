/*
 * Declares six named states, from STATE_DEFAULT to STATE_DONE, with no data or behavior attached.
 */
package com.tellevio.exiftoolforWA.service

enum class ServiceState {
    STATE_DEFAULT,
    STATE_SCANNING,
    STATE_WAITING_FOR_USER_APPROVAL,
    STATE_BACKUP_IN_PROGRESS,
    STATE_OPTIMIZING_IMAGES,
    STATE_DONE
}
