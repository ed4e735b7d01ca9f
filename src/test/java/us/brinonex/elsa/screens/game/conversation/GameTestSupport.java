package us.brinonex.elsa.screens.game.conversation;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import retrofit2.Response;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.ElsaContents;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.LoginResult;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.ContentLoader;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.level.LevelUtils;
import us.brinonex.elsa.testing.StubServerRule;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.user.UserProfileType;
import us.brinonex.elsa.user.UserSessionInfo;

/** Shared by the game tests of jobs 16, 19, 20, 22, 24: a guest session, the content index, a lesson started as the app starts it, a tone at the microphone. */
public final class GameTestSupport {

    /** Stands for the screen that lists the lessons (LevelsScreenActivity / coach / D0 all call LevelUtils the same way). */
    public static class Host extends ScreenBase {
        @Override
        public String getScreenIdentifier() {
            return "Test host";
        }
    }

    private GameTestSupport() {
    }

    /** Guest login against the stand-in user server, stored as the onboarding screen stores it. */
    public static void signInGuest() throws IOException {
        Response<LoginResult> response = UserServerClientConfig.getUserServerInterfaceNoSession().loginGuest().execute();
        LoginResult result = response.body();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.setUserSessionInfo(new UserSessionInfo(false, result.getSessionToken(), result.getRefreshToken(),
                System.currentTimeMillis()));
        UserProfile profile = UserProfile.getDummyProfile(result.getProfile().getUserId());
        profile.setUserType(UserProfileType.GUEST_USER);
        prefs.updateUserProfile(profile);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The content index, as ModuleContentsCallback stores and binds it. */
    public static void loadContents() throws IOException {
        ElsaContents contents = ContentServerClientConfig.getContentServerInterfaceTimeOut(30).getContents().execute().body();
        Preference prefs = GlobalContext.get(GlobalContext.PREFS);
        prefs.getContentPrefs().updateAppContents(contents);
        ContentLoader.bindContentsGlobally();
    }

    public static Host host() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /** Downloads the lesson (LevelUtils.downloadLesson) and starts it (LevelUtils.startLesson); returns the game's intent. */
    public static Intent downloadAndStart(Activity activity, String moduleId, String lessonId) {
        ContentHolder holder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        LocalLesson lesson = holder.getLessonFromId(moduleId, lessonId);
        assertNotNull(lesson);
        String themeId = holder.getThemeIdFromModuleId(moduleId);
        AtomicBoolean done = new AtomicBoolean();
        LevelUtils.downloadLesson((ScreenBase) activity, lessonId, moduleId, true, new SuccessFailureCallback() {
            @Override
            public void onSuccess() {
                LevelUtils.startLesson(activity, lesson, themeId, false);
                done.set(true);
            }

            @Override
            public void onFailure() {
                throw new AssertionError("download failed");
            }
        });
        StubServerRule.waitFor(done::get);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** A Remote Config value as if fetched and activated (the stand-in serves only the defaults). */
    @SuppressWarnings("unchecked")
    public static void remoteFlag(String key, String value) throws Exception {
        java.lang.reflect.Field activated = com.google.firebase.remoteconfig.FirebaseRemoteConfig.class.getDeclaredField("activated");
        activated.setAccessible(true);
        ((java.util.Map<String, String>) activated.get(GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG))).put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A loud 200 Hz tone, or silence, at the microphone. */
    public static void microphone(boolean tone) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = tone ? (short) (12000 * Math.sin(2 * Math.PI * 200 * n / 16000.0)) : 0;
                }
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    short s = tone ? (short) (12000 * Math.sin(2 * Math.PI * 200 * n / 16000.0)) : 0;
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    /** Lets the recorder run for the given real time while the main looper turns. */
    public static void recordFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        StubServerRule.waitFor(() -> System.currentTimeMillis() > end);
    }
}
