package example;

import android.app.Activity;

import com.calranor.sdk.SDKManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: starts the game's activity and calls the bridge as the game's scripts do.
 * Each message Unity receives is printed by the UnityPlayer stand-in. Run it with the README's
 * start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SDKManager.getInstance().Init(activity);
        SDKManager.login(0);
        SDKManager.submitRoleInfo("{\"roleId\":\"r1\",\"roleName\":\"Mia\",\"roleLevel\":\"3\",\"serverId\":\"s1\",\"vipLevel\":\"0\"}");
        SDKManager.pay("{\"configId\":\"4001\",\"goodsId\":\"com.calranor.dance.beatparty.sg.4001\",\"productPrice\":\"1.99\","
                + "\"currency\":\"USD\",\"serverId\":\"s1\",\"roleId\":\"r1\",\"roleLevel\":\"3\",\"roleName\":\"Mia\","
                + "\"vipLevel\":\"0\",\"tradeNo\":\"t1\",\"callbackUrl\":\"\",\"accountId\":\"a1\"}");
        SDKManager.logout();
    }
}
