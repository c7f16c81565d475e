package com.tellevio.exiftoolforWA.ui.bottomSheetFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tellevio.exiftoolforWA.R

/**
 * Bottom sheet opened from the Google Photos notice on the main screen; it shows the info text.
 */
class BottomSheetInfoDialogue : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_info, container, false)
}
