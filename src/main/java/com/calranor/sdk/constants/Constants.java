/*
 * Gathers fixed values the SDK shares: names of Unity callbacks, login status codes kept as
 * strings, a request code, a number-to-permission table, and two lookup tables keyed by the same
 * protocol id strings. One of those tables gives the store product id and the other gives the
 * price. Each map is filled once by a double-brace initializer, which is an anonymous HashMap
 * subclass whose instance block runs the puts.
 */
package com.calranor.sdk.constants;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    public static final String SendUnityMsgLogin = "LoginCallback";
    public static final String SendUnityMsgLogout ="LogoutCallback";
    public static final String SendUnityMsgBindAccount = "BindAccountCallback";
    public static final String SendUnityMsgPay = "PayCallback";
    public static final String SendUnityMsgPayComplete = "PayCompleteCallback";
    /**
     * Login outcomes are strings, not ints, so comparisons must use equals against these values:
     * "0" for success, "1" for failure, "2" for cancel.
     */
    public static final String LOGIN_TAG_SUC = "0";
    public static final String LOGIN_TAG_FAIL = "1";
    public static final String LOGIN_TAG_CANCEL = "2";
    public static final int U3DGPREQUESTCODE = 4097;

    // 存放权限的map描述
    public static Map<Short, String> PermissionMap = new HashMap<Short, String>() {{
        // Keys are boxed Short, so a lookup must pass a short or a Short; get(1) with an int
        // literal boxes to Integer and finds nothing.
        put((short) 1, Manifest.permission.ACCESS_FINE_LOCATION);
        put((short) 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        put((short) 3, Manifest.permission.CAMERA);
        put((short) 4, Manifest.permission.RECORD_AUDIO);
        put((short) 5, Manifest.permission.READ_PHONE_STATE);

    }};


    /**
     * beatparty protocolId与goods_id的映射关系
     */
    public static final Map<String,String> googlePayMapOmini =new HashMap<String,String>(){
        {
            // Maps a protocol id to its store product id, which here is always the fixed prefix
            // followed by the same id. The keys are a subset of those in googlePayMap, so an id
            // such as "4019" gets null here.
            put("1001","com.calranor.dance.beatparty.sg.1001");
            put("1002","com.calranor.dance.beatparty.sg.1002");
            put("1003","com.calranor.dance.beatparty.sg.1003");
            put("1004","com.calranor.dance.beatparty.sg.1004");
            put("1005","com.calranor.dance.beatparty.sg.1005");
            put("1006","com.calranor.dance.beatparty.sg.1006");

            put("4001","com.calranor.dance.beatparty.sg.4001"); // 1.99"
            put("4002","com.calranor.dance.beatparty.sg.4002"); // 4.99"
            put("4003","com.calranor.dance.beatparty.sg.4003"); // 0.99"
            put("4004","com.calranor.dance.beatparty.sg.4004"); // 4.99"
            put("4005","com.calranor.dance.beatparty.sg.4005"); // 9,99
            put("4010","com.calranor.dance.beatparty.sg.4010"); // 6.99
            put("4006","com.calranor.dance.beatparty.sg.4006");
            put("4007","com.calranor.dance.beatparty.sg.4007");
            put("4008","com.calranor.dance.beatparty.sg.4008");
            put("4009","com.calranor.dance.beatparty.sg.4009");
            put("4011","com.calranor.dance.beatparty.sg.4011");

        }
    };

    /**
     * beatparty protocolId与价格的映射关系
     */
    public static final Map<String,Double> googlePayMap =new HashMap<String,Double>(){
        {
            // Maps the same protocol ids to prices as doubles. This table holds many more ids than
            // the product table, so a price found here does not mean a product id exists, and 0.99
            // is stored as its nearest binary double, not exactly.
            put("1001",0.99);
            put("1002",4.99);
            put("1003",9.99);
            put("1004",19.99);
            put("1005",49.99);
            put("1006",99.99);

            put("4001",1.99); // 1.99"
            put("4002",4.99);// 4.99"
            put("4003",0.99); // 0.99"
            put("4004",4.99); // 4.99"
            put("4005",9.99); // 9,99
            put("4019",1.99); // 1.99"
            put("4025",0.99); // 0.99"
            put("4026",0.99); // 0.99"
            put("4027",0.99); // 0.99"

            put("4006",0.99);
            put("4007",1.99);
            put("4008",2.99);
            put("4009",4.99);
            put("4010",6.99);
            put("4015",9.99); // 9,99

            put("4011",0.99); // 0.99"
            put("4021",4.99);// 4.99"
            put("4022",9.99); // 9,99
            put("4023",4.99); // 4.99"

            put("4012",0.99); // 0.99"
            put("4013",1.99); // 1.99"
            put("4014",2.99); // 2.99"
            put("4016",4.99); // 4.99"
            put("4017",6.99); // 6.99
            put("4018",9.99); // 9,99
            put("4024",0.99); // 0.99
            put("4030",0.99); // 0.99"
            put("4031",4.99);// 4.99"
            put("4032",9.99); // 9,99
            put("4033",1.99); // 1.99"
            put("4034",0.99); // 0.99
            put("4035",1.99); // 1.99"
            put("4036",2.99); // 2.99"
            put("4037",4.99); // 4.99"
            put("4038",6.99); // 6.99
            put("4039",9.99); // 9,99
            put("4040",0.99); // 0.99
            put("4041",1.99); // 1.99"
            put("4042",2.99); // 2.99"
            put("4043",4.99); // 4.99"
            put("4044",6.99); // 6.99
            put("4045",9.99); // 9,99

            put("5001",1.99);

            // The 2xxx ids have a price here but no entry in googlePayMapOmini.
            put("2001",9.99);
            put("2002",19.99);
        }
    };



}
