/*
 * Collects request parameters as strings and turns them into a sorted query string, an HMAC-SHA1
 * signature and a JSON body. The signature is computed over getRequestParams with one of two keys
 * from DataManager, and each body method adds it under "sign" beside the parameters.
 */
package com.velberia.xgoversea.android.utils;

import com.velberia.xgoversea.android.manager.common.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: SDK请求数据封装,获取数据的签名信息
 */
public class RequestParams {

    private LinkedHashMap<String, String> paramsMap = new LinkedHashMap<String, String>();

    public void put(String key, int value) { put(key, String.valueOf(value)); }

    /**
     * Null or empty values are dropped, so such a key is never sent; putting an existing key again
     * replaces its value.
     */
    public void put(String key, String value) {
        if (value == null || value.isEmpty())
            return;

        paramsMap.put(key, value);
    }

    public String getRequestParams(){

        ArrayList<String> arrayListKey = new ArrayList<>();

        arrayListKey.addAll(paramsMap.keySet());
        // Keys are sorted in natural String order so the signed text does not depend on insertion
        // order; putting b=2 then a=1 yields a=1&b=2.
        Collections.sort(arrayListKey);

        StringBuffer stringBuffer = new StringBuffer();

        for (String key : arrayListKey) {

            stringBuffer.append("&").append(key).append("=").append(paramsMap.get(key));
        }

        // substring(1) removes the leading ampersand; with no parameters the buffer is empty and
        // substring throws StringIndexOutOfBoundsException.
        return stringBuffer.substring(1);
    }

    public String getSign(){

        String param = getRequestParams();

        try {
            // Signs with the app key; any exception, including the one from an empty parameter
            // set, is printed and yields an empty signature.
            return SHA1Util.HmacSHA1EncryptByte(param, DataManager.getInstance().getAppkey());
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    public String getMarSign(){

        String param = getRequestParams();

        try {
            // Same as getSign but keyed with the Mar app key, and used by getMarRequestBody.
            return SHA1Util.HmacSHA1EncryptByte(param, DataManager.getInstance().getMarAppKey());
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    public String getRequestBody(){

        ArrayList<String> arrayListKey = new ArrayList<String>();
        arrayListKey.addAll(paramsMap.keySet());
        Collections.sort(arrayListKey);

        JSONObject object = new JSONObject();
        try {

            for (String key : arrayListKey) {
                object.put(key, paramsMap.get(key));
            }

            // The signature covers only the parameters and is added afterwards, so sign itself is
            // never part of the signed text.
            object.put("sign", getSign());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public String getMarRequestBody(){

        ArrayList<String> arrayListKey = new ArrayList<String>();
        arrayListKey.addAll(paramsMap.keySet());
        Collections.sort(arrayListKey);

        JSONObject object = new JSONObject();
        try {

            for (String key : arrayListKey) {
                object.put(key, paramsMap.get(key));
            }

            // Same layout as getRequestBody, but the sign comes from getMarSign.
            object.put("sign", getMarSign());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
