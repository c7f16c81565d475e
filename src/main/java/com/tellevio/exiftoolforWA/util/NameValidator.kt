/*
 * Decides whether an image name follows the pattern IMG-, eight digits, -WA, four digits, then
 * .jpg or .jpeg.
 */
package com.tellevio.exiftoolforWA.util

import android.util.Log

import com.tellevio.exiftoolforWA.WhatsAppImage

import java.util.Calendar

import kotlin.text.Regex

class NameValidator() {
    companion object {
        fun isValidWhatsAppImage(img: WhatsAppImage): Boolean {
            //image names are in form IMG-20130318-WA0000.jpg
            //todo: find out, what formats are possible?
            val regex = Regex("IMG-\\d\\d\\d\\d\\d\\d\\d\\d-WA\\d\\d\\d\\d\\.jp(|e)g")
            // The regex must match the whole name, so IMG-20130318-WA0000.jpeg passes, while a
            // .png name or a name with a prefix fails.
            val matches =  regex.matches(img.name)
            if(matches) {
                // The parsed date is only logged and does not affect the result.
                val interpreted = FileNameReader.interpret(img.name)
                Log.d("FILE NAME", "name of file:" + img.name + " --- from calendar: " + interpreted.get(Calendar.YEAR) + " " + interpreted.get(Calendar.MONTH)+" "+interpreted.get(Calendar.DAY_OF_MONTH)+" ")
            }
            return matches
        }
    }
}
