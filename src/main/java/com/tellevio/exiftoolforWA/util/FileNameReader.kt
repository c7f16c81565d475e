package com.tellevio.exiftoolforWA.util

import android.util.Log

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

//file reader dedicated for whatsApp file naming scheme
class FileNameReader() {
    companion object {
        //concerning issues:
        //what if someone else stores a picture in the images/whatsapp folder? Code breaks?

        //e.g.: IMG-20151012-WA0178.jpg
        fun interpret(fileName: String): Calendar {
            Log.d("FILE NAME", "file name " + fileName)
            // Fixed offsets expect IMG-YYYYMMDD-...; for IMG-20151012-WA0178.jpg they give year
            // 2015, month 10, day 12. Shorter names or non-digits throw.
            val exY = fileName.substring(4, 8).toInt()
            Log.d("FILE NAME", "exY:" + fileName.substring(4, 8))
            val exM = fileName.substring(8, 10).toInt()
            Log.d("FILE NAME", "exM:" + fileName.substring(8, 10))
            val exD = fileName.substring(10, 12).toInt()
            Log.d("FILE NAME", "exD:" + fileName.substring(10, 12))

            // Time-of-day fields keep the current time; only the date is set.
            val calendar = GregorianCalendar()
            calendar.set(Calendar.YEAR, exY)
            // Calendar months are zero-based, so 10 becomes 9.
            calendar.set(Calendar.MONTH, exM-1)
            calendar.set(Calendar.DAY_OF_MONTH, exD)

            Log.d("FILE NAME", "MNTH: " + calendar.getDisplayName(Calendar.MONTH,
                    Calendar.SHORT,
                    Locale.GERMAN))

            return calendar

        }
    }

}
