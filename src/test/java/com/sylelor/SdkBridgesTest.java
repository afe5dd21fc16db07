package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.godgame.ToolBox.R;
import com.ironsource.mediationsdk.model.Placement;
import com.sylelor.teenpatti.GameTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SdkBridgesTest extends GameTestBase {
    @Before
    public void signedOut() {
        // The current token is cleared before each test, so a token from an earlier test does not
        // carry over and login has to go through the login screen.
        AccessToken.setCurrentAccessToken(null);
    }

    /** Answers the screen the game started last, as that screen would; gives that screen's intent. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the oldest intent started for a result off the shadow's queue, so repeated calls
        // answer the screens in the order they were started; receiveResult then hands the reply to
        // the activity as onActivityResult would.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, resultCode, data);
        return screen;
    }

    private static Intent token(long expires) {
        // These are the extras a login result carries; expires is compared with the current time,
        // so Long.MAX_VALUE gives a live token and 1000 one that has already expired.
        return new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok").putExtra(LoginManager.EXTRA_EXPIRES, expires);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static String notify(String name) {
        // Matches one line of calls() output, newline included; trim() drops the newline where
        // lines are compared as a set.
        return "ProfileData.postNotificationMessage(" + name + ")\n";
    }

    @Test
    public void facebookSignsInAndOut() throws Exception {
        GSFacebook.loginToFacebook();
        assertEquals(LoginManager.ACTION_LOGIN, answer(Activity.RESULT_OK, token(Long.MAX_VALUE)).getAction());
        // Compared as a set of lines, so the order of the two calls does not matter; the token is
        // stored as soon as the OK answer arrives.
        assertEquals(Set.of(notify("NotifyFBSuccess").trim(), "GSFacebook.facebookDidLogin()"), calls().lines().collect(Collectors.toSet()));
        assertEquals("tok", GSFacebook.getFacebookToken_());

        GSFacebook.logoutFacebook();
        assertEquals(notify("NotifyFBLogout"), calls());
        // After logout the token getter gives an empty string, not null.
        assertEquals("", GSFacebook.getFacebookToken_());
    }

    @Test
    public void facebookLoginAnswers() throws Exception {
        GSFacebook.loginToFacebook();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(notify("NotifyFBCancel"), calls());

        GSFacebook.loginToFacebook();
        // An OK answer without token extras is reported as an error, not as a success.
        answer(Activity.RESULT_OK, new Intent());
        assertEquals(notify("NotifyFBError"), calls());

        // An expired token is refreshed, which fails here.
        GSFacebook.loginToFacebook();
        answer(Activity.RESULT_OK, token(1000));
        // The logout notice comes before the error, and the current token is left null.
        assertEquals(notify("NotifyFBLogout") + notify("NotifyFBError"), calls());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void facebookInviteSignsInFirst() throws Exception {
        // With nobody signed in, the invite first opens the login screen; the invite dialog is
        // started only after the token arrives, and the game id 3 becomes the game parameter of
        // the app link. No native call is made along the way.
        GSFacebook.inviteFriend(3);
        assertEquals(LoginManager.ACTION_LOGIN, answer(Activity.RESULT_OK, token(Long.MAX_VALUE)).getAction());
        Intent invite = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppInviteDialog.ACTION_APP_INVITE, invite.getAction());
        assertEquals("https://www.studio.example/facebook.php?game=3", invite.getStringExtra(AppInviteDialog.EXTRA_APPLINK_URL));
        assertEquals("", calls());
    }

    @Test
    public void facebookSharePhotoNeedsAppAndImage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on Android
        File image = new File(activity.getCacheDir(), "shot.png");
        // Writes a real 4 by 3 PNG so the share step has a decodable file; the width 4 is checked
        // on the shared bitmap below.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        GSFacebook.sharePhoto(image.getPath());
        // Without the Facebook app installed, sharing stops at this toast and starts no screen,
        // not even login.
        assertEquals(activity.getString(R.string.facebook_no_installed_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering a package with this name is enough for the installed check to pass.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        GSFacebook.sharePhoto(image.getPath());
        assertEquals(LoginManager.ACTION_LOGIN, answer(Activity.RESULT_OK, token(Long.MAX_VALUE)).getAction());
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        // The share dialog carries the decoded bitmap itself, not the file path.
        assertEquals(4, share.<Bitmap>getParcelableArrayListExtra(ShareDialog.EXTRA_PHOTOS).get(0).getWidth());

        // A path with no file decodes to null, and then no screen is started.
        GSFacebook.sharePhoto(new File(activity.getCacheDir(), "none.png").getPath());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void facebookAppEvents() {
        GSFacebook.appLogEvent("CB_login");
        GSFacebook.appLogEvent("x");
        GSFacebook.logPurchase(new BigDecimal("4.99"), Currency.getInstance("USD"));
        // activateApp was logged during launch in the base class's setup. CB_login is mapped to
        // the tutorial-completion event with an empty bundle, while any other name is logged
        // unchanged.
        assertEquals(List.of("activateApp com.sylelor.android.teenpatti", "logEvent fb_mobile_tutorial_completion Bundle[{}]",
                "logEvent x", "logPurchase 4.99 USD"), logs("AppEventsLogger"));
    }

    @Test
    public void appsFlyerStartsAndTracks() throws Exception {
        // Bridge methods are reached by name through call, as from JNI; with an empty second
        // argument, the customer id becomes the device UUID.
        call(GSAppsFlyer.class, null, "start", "key", "");
        call(GSAppsFlyer.class, null, "logEvent", "e", new String[] {"a", "b"}, new String[] {"1", "2"});
        call(GSAppsFlyer.class, null, "logEventPurchase", "{\"value\":\"4.99\",\"currency\":\"USD\"}");
        List<String> logs = logs("AppsFlyerLib");
        assertTrue(logs.contains("setCustomerUserId " + activity.getDeviceUUID()));
        assertTrue(logs.contains("startTracking key"));
        // Only the last two entries are compared because start logs other lines first. Keys and
        // values are paired by index into one JSON object, and the purchase JSON becomes
        // af_purchase with af_currency and a numeric af_revenue of 4.99.
        assertEquals(List.of("trackEvent e {\"a\":\"1\",\"b\":\"2\"}", "trackEvent af_purchase {\"af_currency\":\"USD\",\"af_revenue\":4.99}"),
                logs.subList(logs.size() - 2, logs.size()));

        // from the game's thread the event is made on the UI thread, which drops a value that is no number
        Thread game = new Thread(() -> {
            try {
                call(GSAppsFlyer.class, null, "logEventPurchase", "{\"value\":\"\"}");
            } catch (Exception e) {
                // A Runnable cannot throw checked exceptions; a failure here ends only this
                // thread, and the log count below is what the test actually checks.
                throw new RuntimeException(e);
            }
        });
        // After join the event is only queued; idle runs the UI-thread work that would log it.
        game.start();
        game.join();
        idle();
        // logs was captured before the thread ran, so an equal size means no new AppsFlyerLib
        // entry.
        assertEquals(logs.size(), logs("AppsFlyerLib").size());
    }

    @Test
    public void appsFlyerDevKeyAndShortValues() throws Exception {
        call(GSAppsFlyer.class, null, "start", "key", "dev");
        // Two keys meet one value: reading the second value goes past the array, the exception's
        // message is logged under the SDK's tag, and no event is tracked.
        call(GSAppsFlyer.class, null, "logEvent", "e", new String[] {"a", "b"}, new String[] {"1"});
        // A non-empty second argument to start is used as the customer id instead of the device
        // UUID.
        assertTrue(logs("AppsFlyerLib").contains("setCustomerUserId dev"));
        assertFalse(logs("AppsFlyerLib").stream().anyMatch(log -> log.startsWith("trackEvent")));
        assertEquals(List.of("Index 1 out of bounds for length 1"), logs("AppsFlyer_4.8.15"));
    }

    @Test
    public void ironSourceHasNoAd() throws Exception {
        GSIronSource.init("key");
        // init answers the game at once through ironSourceCallback; a show with nothing loaded
        // answers with a different pair, and the availability getter stays false.
        assertEquals("GSIronSource.ironSourceCallback(1,-1)\n", calls());
        GSIronSource.showRewardedVideo();
        assertEquals("GSIronSource.ironSourceCallback(3,509)\n", calls());
        assertFalse(GSIronSource.getHaveRewardedVideo());
        controller.pause();
        // onResume was logged during launch, and pausing the controller forwards onPause to the
        // SDK.
        assertTrue(logs("IronSource").containsAll(List.of("init key [REWARDED_VIDEO]", "onResume", "onPause")));
    }

    @Test
    public void ironSourceAwardsOnCloseAfterReward() throws Exception {
        // The listener is built directly, so its callbacks are exercised without the SDK.
        GSIronSource listener = new GSIronSource();
        listener.onRewardedVideoAdRewarded(new Placement());
        listener.onRewardedVideoAdClosed();
        listener.onRewardedVideoAdClosed();
        // The exact string fixes both the number and the order of the callbacks produced by the
        // reward and the two closes.
        assertEquals("GSIronSource.ironSourceCallback(6,-1)\nGSIronSource.ironSourceCallback(5,-1)\n", calls());
    }

    @Test
    public void funnelPostsFirstNodeTimesAtSessions() throws Exception {
        // The URL ends in '?' so the rand parameter follows it directly, as the POST pattern below
        // expects.
        GSFunnel.setFunnelURL(serverUrl("funnel?"));
        setStatic(GSFunnel.class, "sp_userID", null); // the user id comes before any session start
        GSFunnel.setUserId("u7");
        GSFunnel.setMemorySize(512);
        SharedPreferences prefs = activity.getSharedPreferences("GSFunnel", 0);
        // The first event for node 3 stores {"3":<seconds>} under the GSFunnel key of the GSFunnel
        // preferences.
        GSFunnel.logEvent(3);
        String node = prefs.getString("GSFunnel", null);
        Thread.sleep(1000); // node times are in seconds
        GSFunnel.logEvent(3);
        assertTrue(node, node.matches("\\{\"3\":\\d+\\}"));
        // A second later the stored time has not changed, so only the first time a node is reached
        // is kept.
        assertEquals(node, prefs.getString("GSFunnel", null));

        // Session end, then a new launch's session start.
        controller.pause().stop().destroy();
        // The pause, stop and destroy above end the session, and this new launch starts another
        // one; each sends a post, so two identical posts are expected.
        start();
        // rand varies, so only its digits are matched; Pattern.quote keeps the JSON braces and the
        // '?' of the body literal.
        String post = "POST /funnel\\?rand=\\d+ " + Pattern.quote("machineID=" + activity.getDeviceUUID()
                + "&userID=u7&mem=512&bundleID=com.sylelor.android.teenpatti&version=1.0&node=" + node);
        List<String> posts = awaitRequests(2);
        assertEquals(2, posts.size());
        assertTrue(posts.toString(), posts.get(0).matches(post) && posts.get(1).matches(post));
    }

    @Test
    public void funnelSendsNothingUnrecorded() throws Exception {
        GSFunnel.setFunnelURL(serverUrl("funnel?"));
        // A session ends and another begins while no node is recorded yet; neither may send a
        // post.
        controller.pause().stop().restart();
        GSFunnel.logEvent(5);
        controller.stop();
        List<String> posts = awaitRequests(1);
        // Waiting past the first post lets a late second one show up in requests() before the
        // count is checked.
        Thread.sleep(300);
        assertEquals(1, requests().size());
        assertTrue(posts.get(0), posts.get(0).contains("&node={\"5\":"));
    }
}
