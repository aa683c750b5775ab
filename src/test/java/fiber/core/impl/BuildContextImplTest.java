/*
 * Covers BuildContextImpl's message format, level filtering, per-kind counters and nested error
 * counts, and checks that the collecting context keeps the messages of a failed load.
 */
package fiber.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fiber.core.Fml;

import java.io.StringWriter;

import org.junit.Test;

public class BuildContextImplTest {

	@Test
	public void writesMessagesAtOrAboveItsLevelAndCountsAll() {
		StringWriter out = new StringWriter();
		// At level 1 only the error and the warning are written, yet each counter below still
		// counts its one message.
		BuildContextImpl ctx = new BuildContextImpl(out, 1);
		ctx.error(new LocationImpl("m.fml", 4, 7), "entity \"{0}\" already defined at {1}", "A", new LocationImpl("m.fml", 2, 3));
		ctx.warn("{0} is unused", "x");
		ctx.info("loaded {0}", "m");
		ctx.debug("typing {0}", "m");

		// A message with no location prints an empty location before the colon, and a Location
		// argument is formatted through its toString.
		assertEquals("ERROR m.fml:4:7: entity \"A\" already defined at m.fml:2:3\nWARNING : x is unused\n", out.toString());
		assertEquals(1, ctx.getErrorCount());
		assertEquals(1, ctx.getWarningCount());
		assertEquals(1, ctx.getInfoCount());
		assertEquals(1, ctx.getDebugCount());
	}

	@Test
	public void nestsErrorCountsWhileTheTotalStays() {
		// Trace: total error counts 1, 2, 4; the first pop returns the inner 2 and leaves the
		// current count at 1 + 2 = 3, and the next pop returns 3 and leaves 1 + 3 = 4, so each
		// popped count is added to the level around it.
		BuildContextImpl ctx = new BuildContextImpl(new StringWriter(), 0);
		ctx.error("outer");
		ctx.pushErrorCount();
		ctx.error("middle");
		ctx.pushErrorCount();
		assertEquals(0, ctx.getCurrentErrorCount());
		ctx.error("inner");
		ctx.error("inner");
		assertEquals(4, ctx.getErrorCount());
		assertEquals(2, ctx.popErrorCount());
		assertEquals(3, ctx.getCurrentErrorCount());
		assertEquals(3, ctx.popErrorCount());
		assertEquals(4, ctx.getCurrentErrorCount());
		assertEquals(4, ctx.getErrorCount());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAnUnknownLevel() {
		new BuildContextImpl().setMessageLevel(7);
	}

	@Test
	public void collectingContextKeepsTheMessagesOfAFailedLoad() {
		Fml fml = new Fml();
		assertNull(fml.loadText("<entity name=\"A\"><property name=\"p\" type=\"nosuch\"/></entity>"));
		assertTrue(fml.messages(), fml.messages().contains("ERROR test.fml:2: type \"nosuch\" is undefined"));
	}
}
