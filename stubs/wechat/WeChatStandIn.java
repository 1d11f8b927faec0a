// Stand-in for WeChat: the installed app that answers a SendAuth.Req with an auth code, and its sign-in service (code to openid and profile).
package wechat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WeChatStandIn {
    /** The account signed in to WeChat on this device: WeChat id, nickname, head picture URL, sex (1 male, 2 female). */
    private static String[] account;
    /** Unused auth codes: the app id they were given to and the account they stand for. */
    private static final Map<String, String[]> codes = new HashMap<>();

    public static void signIn(String wxid, String nickname, String headimgurl, String sex) {
        account = new String[]{wxid, nickname, headimgurl, sex};
    }

    /** WeChat's package as the SDK checks it: com.tencent.mm signed with the certificate the SDK expects. */
    public static PackageInfo app() throws ReflectiveOperationException {
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) cert.get(null))};
        return info;
    }

    /** WeChat receiving the SDK's SendAuth.Req (the Intent the SDK started): the user agrees and the app gets a code back. */
    public static void answer(Context context, Intent request) {
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        String appId = Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = UUID.randomUUID().toString();
        resp.state = req.state;
        resp.transaction = req.transaction;
        codes.put(resp.code, new String[]{appId, account[0], account[1], account[2], account[3]});
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = request.getStringExtra("_mmessage_appPackage");
        args.content = "weixin://sendresp?appid=" + appId;
        args.bundle = bundle;
        MMessageActV2.send(context, args);
    }

    /** The sign-in service: a code, once, for the app it was given to, gives the account's openid in that app and its profile. */
    public static JSONObject userInfo(String appId, String code) throws JSONException {
        String[] grant = codes.remove(code);
        if (grant == null || !grant[0].equals(appId)) {
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
        }
        String openid = UUID.nameUUIDFromBytes((appId + "/" + grant[1]).getBytes(StandardCharsets.UTF_8)).toString();
        return new JSONObject().put("openid", openid).put("nickname", grant[2]).put("headimgurl", grant[3])
                .put("sex", Integer.parseInt(grant[4]));
    }
}
