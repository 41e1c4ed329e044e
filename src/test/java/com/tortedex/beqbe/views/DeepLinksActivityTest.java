/*
 * Opens DeepLinksActivity with ACTION_VIEW intents for site URLs against a freshly reset
 * BackendServer and checks which screen it starts, with which extras, or whether it closes. The
 * usual path builds the activity through setup, runs the started services so the URL is looked up,
 * then pauses it; the last test instead lets the answer arrive while the activity is stopped.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tortedex.beqbe.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksActivityTest {

    @Before
    public void backend() throws Exception {
        BackendServer.startForTests().reset();
    }

    /**
     * Each call builds a new activity for its URL and returns it after the lookup has run and it
     * has been paused.
     */
    private DeepLinksActivity open(String url) throws Exception {
        ActivityController<DeepLinksActivity> link = Robolectric.buildActivity(DeepLinksActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        Host.runStartedServices();
        link.pause();
        return link.get();
    }

    @Test
    public void cubeAndProfileLinksOpenTheirScreens() throws Exception {
        // The slug tarta-de-queso is expected to resolve on the backend to cube 203, passed on as
        // CUBE_ID.
        Intent cube = shadowOf(open("https://www.cubesite.example/tarta-de-queso")).getNextStartedActivity();
        assertEquals(CubeActivityWebView.class.getName(), cube.getComponent().getClassName());
        assertEquals(203, cube.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));

        Intent other = shadowOf(open("https://www.cubesite.example/p/bruno")).getNextStartedActivity();
        assertEquals(OtherProfileActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(2, other.getIntExtra("com.tortedex.beqbe.USER_ID", 0));

        // commit() writes synchronously, so the stored USER_ID 2 is in place before the next
        // activity is built; with it, the link to that same user's profile is expected to open
        // ProfileActivityMain marked IS_MINE.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).edit()
                .putInt("com.tortedex.beqbe.USER_ID", 2).commit();
        Intent own = shadowOf(open("https://www.cubesite.example/p/bruno")).getNextStartedActivity();
        assertEquals(ProfileActivityMain.class.getName(), own.getComponent().getClassName());
        assertTrue(own.getBooleanExtra("com.tortedex.beqbe.IS_MINE", false));
    }

    @Test
    public void unknownSlugShowsErrorAndLinkWithoutPathCloses() throws Exception {
        // An unknown slug makes the backend's qubes/by_slug answer 404; the activity is expected
        // to toast the error and stay open, while URLs with no slug close it.
        DeepLinksActivity unknown = open("https://www.cubesite.example/no-existe");
        assertEquals("No se pudo obtener el cubo", ShadowToast.getTextOfLatestToast());
        assertFalse(unknown.isFinishing());

        assertTrue(open("https://www.cubesite.example/").isFinishing());
        assertTrue(open("https://www.cubesite.example/p").isFinishing());
    }

    @Test
    public void linkAnsweredWhileTheScreenIsAwayIsLookedUpOnReturn() throws Exception {
        ActivityController<DeepLinksActivity> link = Robolectric.buildActivity(DeepLinksActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cubesite.example/tarta-de-queso"))).setup();
        // The services run only while the activity is stopped, so the answer comes with no screen
        // in front; after restart and resume the services run again, and only then is the cube
        // screen for 203 expected.
        link.pause().stop();
        Host.runStartedServices();
        link.restart().resume();
        Host.runStartedServices();
        Intent cube = shadowOf(link.get()).getNextStartedActivity();
        assertEquals(203, cube.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
    }
}
