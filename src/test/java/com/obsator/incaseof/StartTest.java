package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.obsator.incaseofcrisis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A new install: splash, login, then the plan list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void newInstall() throws Exception {
		MainActivity.noPlansYet = true;
		SplashActivity._activity = null;
		TestBackend.start();
	}

	@After
	public void stopBackend() throws Exception {
		TestBackend.stop();
	}

	@Test
	public void splashLeadsToLoginThenContinueToEmptyPlanList() throws Exception {
		Activity login = StartApp.launch(false);
		assertTrue(login instanceof LoginActivity);

		login.findViewById(R.id.btnContinue).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(0, ((ListView) main.findViewById(R.id.planList)).getAdapter().getCount());
		assertEquals(HowToUseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
