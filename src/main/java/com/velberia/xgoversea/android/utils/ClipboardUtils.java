/*
 * Reads and clears the system clipboard's text through one shared instance. getInstance must run
 * first, because it stores the ClipboardManager in the static field that both instance methods
 * read.
 */
package com.velberia.xgoversea.android.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipboardUtils {

    public static ClipboardUtils clipboardUtils;

    public static ClipboardManager clipboardManager;

    public static ClipboardUtils getInstance(Context context){

        // The manager is fetched only while no instance exists, so later calls reuse the first
        // Context's manager even if given another Context.
        if(clipboardUtils == null){
            clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardUtils = new ClipboardUtils();
        }
        return clipboardUtils;
    }

    /**
     * 获取剪切板中的文本内容
     */
    public String getClipboardString(){
        if(clipboardManager != null){
            ClipData data = clipboardManager.getPrimaryClip();
            if(data != null){
                // Only the first clip item is read; no clip, an item without text or empty text
                // all fall through to the empty-string result.
                ClipData.Item item = data.getItemAt(0);
                if(item != null && item.getText() != null){
                    String clipboardText = item.getText().toString();
                    if(!TextUtils.isEmpty(clipboardText)){
                        return clipboardText;
                    }
                }
            }
        }

        return "";
    }

    /**
     * 清除剪切板中的内容
     */
    public void clearClipboard(){
        if(clipboardManager != null){
            ClipData clipData;
            try {
                // Clearing works by setting a plain-text clip whose text is empty; any failure is
                // printed and ignored.
                clipData = ClipData.newPlainText("OcrText", "");
                clipboardManager.setPrimaryClip(clipData);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
