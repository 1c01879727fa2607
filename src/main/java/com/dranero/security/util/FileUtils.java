/*
 * Resolves app storage folders, creating each when absent, and reads user and car settings from
 * SharedPreferences. The private "user" file holds the logged-in "userid" and the "selectcarid" of
 * the chosen car. That id is also the name of a second preferences file that holds the car's
 * "tachid", "tachhuanxin", "carname" and a boolean under Contact.ANFSTOP. changeData copies one
 * file's bytes into another.
 */
package com.dranero.security.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dranero.security.contact.Contact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * Returns the app's external alarms folder. mkdir creates only the last path level, not
     * missing parents.
     */
    public static String autoDir(Context context) {
        File ss = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
        if (!ss.exists()) {
            ss.mkdir();
        }
        return ss.toString();
    }

    public static String picDir(Context context) {
        File ss = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (!ss.exists()) {
            ss.mkdir();
        }
        return ss.toString();
    }

    public static String locationDir(Context context) {
        File ss = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!ss.exists()) {
            ss.mkdir();
        }
        return ss.toString();
    }

    /**
     * Builds the path <DCIM app folder>/<userid>head.jpg without creating the file. When no userid
     * is stored, string concatenation turns the null into the text "null", giving "nullhead.jpg".
     */
    public static File avatorPath(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        String uid = preferences.getString("userid", null);
        String path = uid + "head.jpg";
        File f = new File(picDir(context) + File.separator + path);
        return f;
    }

    /**
     * Returns null when no userid has been saved.
     */
    public static String userId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        String uid = preferences.getString("userid", null);
        return uid;
    }


    /**
     * Reads "tachhuanxin" from the file named by Contact.SELECTCAR when that field is non-null.
     * Otherwise it reads from the file named by the stored selectcarid, but only when
     * EncoderData.checkUtils accepts that id. Returns null when neither step yields a value.
     */
    public static String getCarHuanXing(Context c) {
        String s = null;
        if (Contact.SELECTCAR != null) {
            s = c.getSharedPreferences(Contact.SELECTCAR, Context.MODE_PRIVATE).getString("tachhuanxin", null);
        } else {
            SharedPreferences sp = c.getSharedPreferences("user", Context.MODE_PRIVATE);
            String seliceId = sp.getString("selectcarid", null);
            if (EncoderData.checkUtils(seliceId)) {
                s = c.getSharedPreferences(seliceId, Context.MODE_PRIVATE).getString("tachhuanxin", null);
            }
        }
        return s;
    }

    /**
     * Reads "tachid" from the Contact.SELECTCAR file first. The selectcarid file is used only when
     * checkUtils rejects that value, and this fallback checks the id against null alone.
     */
    public static String getCarTachId(Context c) {
        String s = null;
        String tachId = c.getSharedPreferences(Contact.SELECTCAR, Context.MODE_PRIVATE).getString("tachid", null);
        if (EncoderData.checkUtils(tachId)) {
            s = tachId;
        } else {
            SharedPreferences sp = c.getSharedPreferences("user", Context.MODE_PRIVATE);
            String seliceId = sp.getString("selectcarid", null);
            if (seliceId != null) {
                s = c.getSharedPreferences(seliceId, Context.MODE_PRIVATE).getString("tachid", null);
            }
        }
        return s;
    }

    /**
     * Defaults to true both when no car is selected and when the car's file lacks the
     * Contact.ANFSTOP key.
     */
    public static boolean getAnfangSet(Context c) {
        SharedPreferences sp = c.getSharedPreferences("user", Context.MODE_PRIVATE);
        String seliceId = sp.getString("selectcarid", null);
        boolean b = true;
        if (seliceId != null) {
            b = c.getSharedPreferences(seliceId, Context.MODE_PRIVATE).getBoolean(Contact.ANFSTOP, true);
        }
        return b;
    }

    /**
     * Returns null when checkUtils rejects the selected car id or when the car has no stored name.
     */
    public static String getCarName(Context c) {
        SharedPreferences sp = c.getSharedPreferences("user", Context.MODE_PRIVATE);
        String seliceId = sp.getString("selectcarid", null);
        if (EncoderData.checkUtils(seliceId)) {
            return c.getSharedPreferences(seliceId, Context.MODE_PRIVATE).getString("carname", null);
        } else {
            return null;
        }
    }


    /**
     * Puts the "chizhida" folder under the external storage root when media is mounted, and under
     * the internal files folder otherwise. The folder is created on first use.
     */
    public static File sdFile(Context c) {
        String sdCard = Environment.getExternalStorageState();
        File df = null;
        if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
            df = Environment.getExternalStorageDirectory();
        } else {
            df = c.getFilesDir();
        }
        File f = new File(df, "chizhida");
        if (!f.exists()) {
            f.mkdir();
        }
        return f;
    }

    /**
     * sdFile runs first, so the parent folder exists before this mkdir.
     */
    public static File photoFile(Context c) {
        File f = new File(sdFile(c), "photo");
        if (!f.exists()) {
            f.mkdir();
        }
        return f;
    }

    /**
     * Copies sour to dest in 1024-byte chunks, and dest is created or truncated. Returns false
     * when sour does not exist or the copy fails; a failed copy's dest is deleted.
     */
    public static boolean changeData(File sour, File dest) {
        boolean b = false;
        if (sour.exists()) {
            FileInputStream in = null;
            FileOutputStream out = null;
            int len = 0;
            try {
                in = new FileInputStream(sour);
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, and only len bytes of each chunk are written.
                // For example, a 2500-byte file is written as 1024, 1024 and 452 bytes.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    out.flush();
                }
                b = true;
            } catch (IOException e) {
                e.printStackTrace();
                dest.delete();
            } finally {
                // The finally block closes the streams on both success and failure.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }
}
