package com.evrivel.ue4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SCContentActivityTest
{
	@Test
	public void enabledFollowsManifestUrl()
	{
		Context Ctx = RuntimeEnvironment.getApplication();
		assertTrue(SCContentActivity.IsEnabled(Ctx));
		shadowOf(Ctx.getPackageManager()).getInternalMutablePackageInfo(Ctx.getPackageName())
			.applicationInfo.metaData.putString(SCContentActivity.META_MANIFEST_URL, " ");
		assertFalse(SCContentActivity.IsEnabled(Ctx));
	}
}
