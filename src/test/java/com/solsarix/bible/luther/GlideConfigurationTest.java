/*
 * Parses the application's manifest with Glide's ManifestParser and checks that it declares
 * exactly one Glide module and that this module is GlideConfiguration; a second entry or a missing
 * entry fails the size check.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void glideFindsTheModuleInTheManifest() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());
	}
}
