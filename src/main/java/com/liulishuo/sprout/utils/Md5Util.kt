/*
 * Computes a file's MD5 as a 32-character lowercase hex string, reading it in 8 KiB chunks. It
 * returns null and logs the error when reading or hashing throws, and the stream is closed in both
 * cases.
 */
package com.liulishuo.sprout.utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest

object Md5Util {

    fun fileMd5(file: File): String?{

        var fis: FileInputStream? = null
        try {
            val md5 = MessageDigest.getInstance("MD5")
            fis = FileInputStream(file)
            val dataBytes = ByteArray(1024*8)
            var nread = fis.read(dataBytes)
            // The loop ends when read returns -1 at the end of the file.
            while (nread > 0){
                md5.update(dataBytes, 0, nread)
                nread = fis.read(dataBytes)
            }
            val mdbytes = md5.digest()
            // BigInteger drops leading zero digits, so a digest that starts with byte 0x0f would
            // print only 31 characters; padding to 32 with spaces and then turning the spaces into
            // '0' restores them.
            return String.format("%32s", BigInteger(1, mdbytes).toString(16)).replace(' ', '0')
        }catch (e: Exception){
            SproutLog.e("Md5Util", "md5 error", e)
        }finally {
            if (fis != null){
                try {
                    fis.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return null
    }

}
