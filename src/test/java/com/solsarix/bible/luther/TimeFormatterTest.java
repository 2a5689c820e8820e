/*
 * Checks TimeFormatter.format on milliseconds: partial seconds are dropped (999 gives 0:00), times
 * below an hour show m:ss, and from 3600000 on they show h:mm:ss.
 */
package com.solsarix.bible.luther;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsMinutesBelowAnHourAndHoursFromOneHourOn() {
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
