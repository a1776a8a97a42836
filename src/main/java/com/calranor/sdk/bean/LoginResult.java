/*
 * Carries the seven values of one login and hands them out only as a JSON object string built in
 * toString. The constructor stores its arguments as given, and no getter or setter exists.
 */
package com.calranor.sdk.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult {
    private String cuid;
    private String cuname;
    private String pid;
    private String cpChannelid;
    private String token;
    private String accountType;
    private String deviceId;

    public LoginResult(String cuid, String cuname, String pid, String cpChannelid, String token, String accountType, String deviceId) {
        this.cuid = cuid;
        this.cuname = cuname;
        this.pid = pid;
        this.cpChannelid = cpChannelid;
        this.token = token;
        this.accountType = accountType;
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        // Starts empty and is assigned only after every put has succeeded, so a JSONException
        // yields an empty string rather than partial JSON.
        String ret = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cuid",cuid);
            jsonObject.put("cuname",cuname);
            jsonObject.put("pid",pid);
            jsonObject.put("cpChannelid",cpChannelid);
            jsonObject.put("token",token);
            jsonObject.put("accountType",accountType);
            jsonObject.put("deviceId",deviceId);
            ret = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
