/*
 * Checks edit and display masks against the type of the property that carries them. Valid masks
 * are loaded through Fml and read back from the property style. Invalid ones are compared, whole
 * and in order, with the error text that StyleTest.errors returns. property() writes one indented
 * property line holding a single mask and ending in a newline, so the n-th property sits on line n
 * + 2 of test.fml. dataType() reaches through the Style to the MaskImpl to read which kind of date
 * picture was recognised.
 */
package fiber.core.impl.style;

import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.style.Style;
import fiber.core.impl.style.MaskImpl.MaskDataType;

import org.junit.Test;

/**
 * Edit and display masks checked against the property type through MaskImpl and PictureFmt.
 */
public class MaskImplTest {

	private static String property(String name, String type, String maskType, String mask) {
		// The name is spliced in unescaped, so a name such as bad' default='true closes the
		// attribute and adds a default attribute.
		return "  <property name='" + name + "' type='" + type + "'><style><" + maskType + " mask='" + mask + "'/></style></property>\n";
	}

	/** The job: numeric and date masks load cleanly; a wrong category, a boolean or an untyped property is reported. */
	@Test
	public void masksCheckedAgainstPropertyType() {
		Fml fml = new Fml();
		Model model = fml.loadText("<entity name='E'>\n" + property("price", "double", "edit-mask", "num{zzz9.99}")
				+ property("day", "date", "display-mask", "date{YYYY-MM-DD}") + "</entity>");
		assertNotNull(fml.messages(), model);
		// The mask text is kept as written, with its num{} wrapper.
		assertEquals("num{zzz9.99}", model.getEntity("E").getProperty("price").getStyle().getEditMask().getMask());

		assertEquals("ERROR test.fml:5:53: type \"boolean\" of default expression \"true\" is incompatible with declared type \"double\"\n"
				+ "ERROR test.fml:3:77: edit-mask \"date{YYYY}\" applied to property \"price\" is not a valid numeric mask\n"
				+ "ERROR test.fml:4:71: masks may only be applied to numeric, string, and date typed\n"
				+ "ERROR test.fml:5:84: error typing mask terms for untyped property \"bad\"\n",
				StyleTest.errors("<entity name='E'>\n" + property("price", "double", "edit-mask", "date{YYYY}")
						+ property("flag", "boolean", "display-mask", "9")
						+ property("bad' default='true", "double", "display-mask", "9") + "</entity>"));
	}

	/** A mask on an untyped property pops the error count it pushed. */
	@Test
	public void untypedPropertyKeepsErrorCountsBalanced() {
		// Loads the failing text twice in one context; see StyleTest.assertCountsBalanced.
		StyleTest.assertCountsBalanced("<entity name='E'>\n" + property("bad' default='true", "double", "display-mask", "9") + "</entity>");
	}

	/** Valid numeric, text, date, time and date-time pictures; date masks get their data type. */
	@Test
	public void validPictures() {
		Fml fml = new Fml();
		// Pictures may be bare (zzzzz9.99, XXX-999, YYYY-MM-DD) or wrapped in a category such as
		// text{}, date{} or time{}; a date{} followed by a time{} forms a date-time picture.
		Model model = fml.loadText("<entity name='E'>\n"
				+ property("n1", "integer", "edit-mask", "zzzzz9.99") + property("n2", "double", "display-mask", "$z,zzz,zz9.99")
				+ property("t1", "string", "edit-mask", "XXX-999") + property("t2", "string", "display-mask", "text{A9}")
				+ property("d1", "date", "edit-mask", "YYYY-MM-DD") + property("d2", "date", "display-mask", "date{D MMM YYYY}")
				+ property("d3", "date", "display-mask", "time{HH:MM:SS}")
				+ property("d4", "date", "display-mask", "date{YYYY-MM-DD} time{HH:MM}") + "</entity>");
		assertNotNull(fml.messages(), model);
		Entity e = model.getEntity("E");
		assertEquals(MaskDataType.DATE, dataType(e, "d1", true));
		assertEquals(MaskDataType.DATE, dataType(e, "d2", false));
		assertEquals(MaskDataType.TIME, dataType(e, "d3", false));
		assertEquals(MaskDataType.DATETIME, dataType(e, "d4", false));
	}

	/**
	 * true picks the edit mask, false the display mask; the cast expects the loaded mask to be a
	 * MaskImpl.
	 */
	private static MaskDataType dataType(Entity e, String property, boolean edit) {
		Style style = e.getProperty(property).getStyle();
		return ((MaskImpl) (edit ? style.getEditMask() : style.getDisplayMask())).getMaskDataType();
	}

	/** Invalid pictures of each category, for edit and display masks. */
	@Test
	public void invalidPictures() {
		// The category in each message follows the property type, not the picture: date{} on the
		// string t2 is "not a valid string mask" and num{} on the date d1 "not a valid date mask".
		// One bad half of date{YYYY} time{QQ} is enough to reject d3.
		assertEquals("ERROR test.fml:3:73: display-mask \"num{Q}\" applied to property \"n\" is not a valid numeric mask\n"
				+ "ERROR test.fml:4:72: edit-mask \"text{QQ}\" applied to property \"t1\" is not a valid string mask\n"
				+ "ERROR test.fml:5:77: display-mask \"date{YYYY}\" applied to property \"t2\" is not a valid string mask\n"
				+ "ERROR test.fml:6:70: edit-mask \"num{999}\" applied to property \"d1\" is not a valid date mask\n"
				+ "ERROR test.fml:7:73: display-mask \"time{QQ}\" applied to property \"d2\" is not a valid date mask\n"
				+ "ERROR test.fml:8:84: display-mask \"date{YYYY} time{QQ}\" applied to property \"d3\" is not a valid date mask\n",
				StyleTest.errors("<entity name='E'>\n" + property("n", "integer", "display-mask", "num{Q}")
						+ property("t1", "string", "edit-mask", "text{QQ}") + property("t2", "string", "display-mask", "date{YYYY}")
						+ property("d1", "date", "edit-mask", "num{999}") + property("d2", "date", "display-mask", "time{QQ}")
						+ property("d3", "date", "display-mask", "date{YYYY} time{QQ}") + "</entity>"));
	}
}
