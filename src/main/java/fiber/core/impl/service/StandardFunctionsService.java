/*
 * Builds a fixed catalogue of built-in function prototypes for collections, conversion, date and
 * time, math and strings, and exposes them through static lookups and as one service. Each public
 * Function constant is created during class initialization by createFunction, which makes a
 * prototype and records it in three shared static maps: name to function, name to category, and
 * category to an ordered list of names. Static initializers run in source order, so those maps
 * must be declared above the constants that fill them. Constructing a StandardFunctionsService
 * passes the name-to-function map to the superclass with the service name and the standard
 * location.
 */
package fiber.core.impl.service;

import fiber.core.api.service.Function;
import fiber.core.api.type.Type;
import fiber.core.impl.LocationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static and is filled once, when the class is first initialized; instances add
 * nothing of their own beyond what the superclass constructor stores.
 */
public class StandardFunctionsService extends BuiltinService {
	/**
	 * Passed to the superclass constructor as the name of every instance of this service.
	 */
	public static final String serviceName = "Builtin";

	/**
	 * The service's own location uses this string as is, while each function's location appends
	 * its name with no separator, so "abs" gets "predefined:standardabs".
	 */
	protected static final String PREDEFINED_STANDARD = "predefined:" + "standard";

	/**
	 * These labels are the values stored in categoryMap and the keys of categoryList.
	 */
	public static final String CAT_DATETIME = "DateTime";
	public static final String CAT_COLLECTION = "Collection";
	public static final String CAT_CONVERSION = "Conversion";
	public static final String CAT_MATH = "Math";
	public static final String CAT_STRING = "String";

	/**
	 * Matches the registered string exactly and case-sensitively, not the constant's field name,
	 * so "sizeof" is a member but "SIZE" and "size" are not.
	 */
	public static boolean isMember(String name) {
		return standardFunctions.containsKey(name);
	}

	/**
	 * Returns null for any name that was never registered, since this is a plain HashMap lookup.
	 */
	public static String lookupCategory(String name) {
		return categoryMap.get(name);
	}
	
	/**
	 * Hands out the shared map itself, so any put or remove through it changes what isMember sees
	 * and what later constructed services receive.
	 */
	public static Map<String, Function> getStandardFunctions() {
		return standardFunctions;
	}
	
	/**
	 * Returns the category-to-names map, not the name-to-category map. Categories iterate in
	 * first-registration order (Collection, Conversion, DateTime, Math, String), and each list
	 * holds names in declaration order.
	 */
	public static Map<String, List<String>> getCategoryMap() {
		return categoryList;
	}

	/**
	 * Static initialization finishes before any instance can be created, so the map passed here
	 * already holds every prototype declared below.
	 */
	public StandardFunctionsService() {
		super(new LocationImpl(PREDEFINED_STANDARD), serviceName, standardFunctions);
	}
	
	/**
	 * Keyed by the function's name string; registering the same name again replaces the earlier
	 * prototype.
	 */
	private static final HashMap<String, Function> standardFunctions = new HashMap<String, Function>();
	/**
	 * Shares its keys with standardFunctions; a repeated name keeps only the last category.
	 */
	private static final HashMap<String, String> categoryMap = new HashMap<String, String>();
	/**
	 * LinkedHashMap keeps categories in insertion order; createFunction appends without checking,
	 * so a repeated name would appear twice in its list.
	 */
	private static final LinkedHashMap<String, List<String>> categoryList = new LinkedHashMap<String, List<String>>();
	
	// ---------predefined functions --------------
	
	public static final Function COLLECTIONAVG = createFunction(CAT_COLLECTION, "collectionAvg", new String[] { "collection" }, new Type[] { NUM_COLLECTION }, DOUBLE);
	/**
	 * Max, min and sum keep the general NUMERIC return type, while the average above is always
	 * declared as DOUBLE.
	 */
	public static final Function COLLECTIONMAX = createFunction(CAT_COLLECTION, "collectionMax", new String[] { "collection" }, new Type[] { NUM_COLLECTION }, NUMERIC);
	public static final Function COLLECTIONMIN = createFunction(CAT_COLLECTION, "collectionMin", new String[] { "collection" }, new Type[] { NUM_COLLECTION }, NUMERIC);
	public static final Function COLLECTIONSUM = createFunction(CAT_COLLECTION, "collectionSum", new String[] { "collection" }, new Type[] { NUM_COLLECTION }, NUMERIC);
	public static final Function ISEMPTY = createFunction(CAT_COLLECTION, "isEmpty", new String[] { "collection" }, new Type[] { COLLECTION }, BOOLEAN);
	/**
	 * Takes ANY so the check can be applied to a property of any type.
	 */
	public static final Function MISSING = createFunction(CAT_COLLECTION, "missing", new String[] { "property" }, new Type[] { ANY }, BOOLEAN);
	public static final Function PART = createFunction(CAT_COLLECTION, "part", new String[] { "value", "collection" }, new Type[] { ANY, COLLECTION }, INTEGER);
	/**
	 * Registered and looked up as "sizeof"; the field name SIZE plays no part in lookups.
	 */
	public static final Function SIZE = createFunction(CAT_COLLECTION, "sizeof", new String[] { "collection" }, new Type[] { COLLECTION }, INTEGER);

	/**
	 * Each conversion accepts ANY and differs only in its declared return type.
	 */
	public static final Function TOINTEGER = createFunction(CAT_CONVERSION, "toInteger", new String[] { "value" }, new Type[] { ANY }, INTEGER);
	public static final Function TOLONG = createFunction(CAT_CONVERSION, "toLong", new String[] { "value" }, new Type[] { ANY }, LONG);
	public static final Function TOFLOAT = createFunction(CAT_CONVERSION, "toFloat", new String[] { "value" }, new Type[] { ANY }, FLOAT);
	public static final Function TODOUBLE = createFunction(CAT_CONVERSION, "toDouble", new String[] { "value" }, new Type[] { ANY }, DOUBLE);
	public static final Function TOSTRING = createFunction(CAT_CONVERSION, "toString", new String[] { "value" }, new Type[] { ANY }, STRING);

	/**
	 * Six names match six INTEGER types, so the length check in createFunction passes.
	 */
	public static final Function CREATEDATE = createFunction(CAT_DATETIME, "createDate", new String[] { "year", "month", "day", "hour", "minute", "second" },
			new Type[] { INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER }, DATE);
	public static final Function CREATEDATEUTC = createFunction(CAT_DATETIME, "createDateUTC", new String[] { "year", "month", "day", "hour", "minute", "second" },
			new Type[] { INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER }, DATE);
	public static final Function DATEADD = createFunction(CAT_DATETIME, "dateAdd", new String[] { "part", "units", "date" }, new Type[] { STRING, INTEGER, DATE }, DATE);
	public static final Function DATECOMPARE = createFunction(CAT_DATETIME, "dateCompare", new String[] { "date1", "date2" }, new Type[] { DATE, DATE }, INTEGER);
	public static final Function DATEDIFF = createFunction(CAT_DATETIME, "dateDiff", new String[] { "part", "date1", "date2" }, new Type[] { STRING, DATE, DATE }, LONG);
	public static final Function DATEPART = createFunction(CAT_DATETIME, "datePart", new String[] { "part", "date" }, new Type[] { STRING, DATE }, INTEGER);
	public static final Function DATEPARTUTC = createFunction(CAT_DATETIME, "datePartUTC", new String[] { "part", "date" }, new Type[] { STRING, DATE }, INTEGER);
	public static final Function DAYOFWEEK = createFunction(CAT_DATETIME, "dayOfWeek", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function DAYOFYEAR = createFunction(CAT_DATETIME, "dayOfYear", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function DAYSINMONTH = createFunction(CAT_DATETIME, "daysInMonth", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function DAYSINYEAR = createFunction(CAT_DATETIME, "daysInYear", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function FIRSTDAYOFMONTH = createFunction(CAT_DATETIME, "firstDayOfMonth", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETDAY = createFunction(CAT_DATETIME, "getDay", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETDAYUTC = createFunction(CAT_DATETIME, "getDayUTC", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETHOUR = createFunction(CAT_DATETIME, "getHour", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	/**
	 * The registered name is "getHourUTC"; only the string argument reaches the maps and the
	 * location.
	 */
	public static final Function GETHOURUTCUTC = createFunction(CAT_DATETIME, "getHourUTC", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETMINUTE = createFunction(CAT_DATETIME, "getMinute", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETMINUTEUTC = createFunction(CAT_DATETIME, "getMinuteUTC", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETMONTH = createFunction(CAT_DATETIME, "getMonth", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETMONTHUTC = createFunction(CAT_DATETIME, "getMonthUTC", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETQUARTER = createFunction(CAT_DATETIME, "getQuarter", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETSECOND = createFunction(CAT_DATETIME, "getSecond", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETSECONDUTC = createFunction(CAT_DATETIME, "getSecondUTC", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETYEAR = createFunction(CAT_DATETIME, "getYear", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function GETYEARUTC = createFunction(CAT_DATETIME, "getYearUTC", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	public static final Function ISLEAPYEAR = createFunction(CAT_DATETIME, "isLeapYear", new String[] { "year" }, new Type[] { INTEGER }, BOOLEAN);
	/**
	 * Both arrays are empty, so the length check compares 0 with 0 and passes; now and today take
	 * no arguments.
	 */
	public static final Function NOW = createFunction(CAT_DATETIME, "now", new String[] { }, new Type[] { }, DATE);
	public static final Function TODAY = createFunction(CAT_DATETIME, "today", new String[] { }, new Type[] { }, DATE);
	/**
	 * Registered as "weekOfYear", not under the field name WEEK.
	 */
	public static final Function WEEK = createFunction(CAT_DATETIME, "weekOfYear", new String[] { "date" }, new Type[] { DATE }, INTEGER);
	/**
	 * The end date comes before the start date in the argument order.
	 */
	public static final Function YEARS = createFunction(CAT_DATETIME, "years", new String[] { "endDate", "startDate" }, new Type[] { DATE, DATE }, INTEGER);

	/**
	 * Most math functions declare NUMERIC in and out; sgn alone narrows its result to INTEGER.
	 */
	public static final Function ABS = createFunction(CAT_MATH, "abs", new String[] { "number" }, new Type[] { NUMERIC }, NUMERIC);
	public static final Function CEILING = createFunction(CAT_MATH, "ceiling", new String[] { "number" }, new Type[] { NUMERIC }, NUMERIC);
	public static final Function FIX = createFunction(CAT_MATH, "fix", new String[] { "number" }, new Type[] { NUMERIC }, NUMERIC);
	public static final Function FLOOR = createFunction(CAT_MATH, "floor", new String[] { "number" }, new Type[] { NUMERIC }, NUMERIC);
	public static final Function MAX = createFunction(CAT_MATH, "max", new String[] { "number1", "number2" }, new Type[] { NUMERIC, NUMERIC }, NUMERIC);
	public static final Function MIN = createFunction(CAT_MATH, "min", new String[] { "number1", "number2" }, new Type[] { NUMERIC, NUMERIC }, NUMERIC);
	public static final Function ROUND = createFunction(CAT_MATH, "round", new String[] { "number" }, new Type[] { NUMERIC }, NUMERIC);
	public static final Function SGN = createFunction(CAT_MATH, "sgn", new String[] { "number" }, new Type[] { NUMERIC }, INTEGER);

	/**
	 * Returns CHAR, a type distinct from STRING in these prototypes.
	 */
	public static final Function CHARAT = createFunction(CAT_STRING, "charAt", new String[] { "string", "position" }, new Type[] { STRING, INTEGER }, CHAR);
	public static final Function CHR = createFunction(CAT_STRING, "chr", new String[] { "value" }, new Type[] { INTEGER }, CHAR);
	public static final Function COMPARE = createFunction(CAT_STRING, "compare", new String[] { "string1", "string2" }, new Type[] { STRING, STRING }, INTEGER);
	public static final Function COMPARENOCASE = createFunction(CAT_STRING, "compareNoCase", new String[] { "string1", "string2" }, new Type[] { STRING, STRING }, INTEGER);
	/**
	 * endsWith, find, the findLast variants and startsWith take the substring first and the
	 * searched string second, unlike most string functions here, which take the string first.
	 */
	public static final Function ENDSWITH = createFunction(CAT_STRING, "endsWith", new String[] { "substring", "string" }, new Type[] { STRING, STRING }, BOOLEAN);
	public static final Function FIND = createFunction(CAT_STRING, "find", new String[] { "substring", "string" }, new Type[] { STRING, STRING }, INTEGER);
	public static final Function FINDNOCASE = createFunction(CAT_STRING, "findNoCase", new String[] { "substring", "string" }, new Type[] { STRING, STRING }, INTEGER);
	public static final Function FINDLAST = createFunction(CAT_STRING, "findLast", new String[] { "substring", "string" }, new Type[] { STRING, STRING }, INTEGER);
	public static final Function FINDLASTNOCASE = createFunction(CAT_STRING, "findLastNoCase", new String[] { "substring", "string" }, new Type[] { STRING, STRING },
			INTEGER);
	/**
	 * The first argument is a set of characters passed as one STRING.
	 */
	public static final Function FINDONEOF = createFunction(CAT_STRING, "findOneOf", new String[] { "set", "string" }, new Type[] { STRING, STRING }, INTEGER);
	/**
	 * Argument order is substring, then target string, then position.
	 */
	public static final Function INSERT = createFunction(CAT_STRING, "insert", new String[] { "substring", "string", "position" },
			new Type[] { STRING, STRING, INTEGER }, STRING);
	public static final Function LEN = createFunction(CAT_STRING, "len", new String[] { "string" }, new Type[] { STRING }, INTEGER);
	public static final Function LEFTTRIM = createFunction(CAT_STRING, "leftTrim", new String[] { "string" }, new Type[] { STRING }, STRING);
	public static final Function LEFT = createFunction(CAT_STRING, "left", new String[] { "string", "count" }, new Type[] { STRING, INTEGER }, STRING);
	public static final Function LOWER = createFunction(CAT_STRING, "lower", new String[] { "string" }, new Type[] { STRING }, STRING);
	/**
	 * Positions and counts are plain INTEGER arguments; the prototype declares no range for them.
	 */
	public static final Function REMOVECHARS = createFunction(CAT_STRING, "removeChars", new String[] { "string", "start", "count" },
			new Type[] { STRING, INTEGER, INTEGER }, STRING);
	public static final Function REPEATSTRING = createFunction(CAT_STRING, "repeatString", new String[] { "string", "count" }, new Type[] { STRING, INTEGER }, STRING);
	/**
	 * Each replace variant takes the string, the text to find, then its replacement, all as
	 * STRING.
	 */
	public static final Function REPLACE = createFunction(CAT_STRING, "replace", new String[] { "string", "substring1", "substring2" }, new Type[] { STRING, STRING, STRING },
			STRING);
	public static final Function REPLACEALL = createFunction(CAT_STRING, "replaceAll", new String[] { "string", "substring1", "substring2" }, new Type[] { STRING, STRING,
			STRING }, STRING);
	public static final Function REPLACEALLNOCASE = createFunction(CAT_STRING, "replaceAllNoCase", new String[] { "string", "substring1", "substring2" }, new Type[] { STRING,
			STRING, STRING }, STRING);
	public static final Function REPLACENOCASE = createFunction(CAT_STRING, "replaceNoCase", new String[] { "string", "substring1", "substring2" }, new Type[] { STRING,
			STRING, STRING }, STRING);
	public static final Function REVERSE = createFunction(CAT_STRING, "reverse", new String[] { "string" }, new Type[] { STRING }, STRING);
	public static final Function RIGHT = createFunction(CAT_STRING, "right", new String[] { "string", "count" }, new Type[] { STRING, INTEGER }, STRING);
	public static final Function RIGHTTRIM = createFunction(CAT_STRING, "rightTrim", new String[] { "string" }, new Type[] { STRING }, STRING);
	/**
	 * Both span functions take the string first and the character set second, the reverse of
	 * findOneOf.
	 */
	public static final Function SPANEXCLUDING = createFunction(CAT_STRING, "spanExcluding", new String[] { "string", "set" }, new Type[] { STRING, STRING }, STRING);
	public static final Function SPANINCLUDING = createFunction(CAT_STRING, "spanIncluding", new String[] { "string", "set" }, new Type[] { STRING, STRING }, STRING);
	public static final Function STARTSWITH = createFunction(CAT_STRING, "startsWith", new String[] { "substring", "string" }, new Type[] { STRING, STRING }, BOOLEAN);
	public static final Function SUBSTRING = createFunction(CAT_STRING, "substring", new String[] { "string", "start", "count" }, new Type[] { STRING, INTEGER, INTEGER },
			STRING);
	public static final Function TRIM = createFunction(CAT_STRING, "trim", new String[] { "string" }, new Type[] { STRING }, STRING);
	public static final Function UPPER = createFunction(CAT_STRING, "upper", new String[] { "string" }, new Type[] { STRING }, STRING);

	/**
	 * Builds one prototype, records it in all three static maps, and returns it so the caller can
	 * store it in a constant. It runs only from the static field initializers above.
	 */
	private static Function createFunction(String category, String name, String[] argNames, Type[] argTypes, Type returnType) {
		// Checked before anything is registered, so a mismatched declaration is never
		// half-recorded. Thrown during static initialization, it surfaces as an
		// ExceptionInInitializerError, and the class cannot be used afterwards.
		if (argNames.length != argTypes.length) {
			throw new IllegalArgumentException("different number of argument names than types for function " + name);
		}
		// Each prototype gets its own location built from the standard prefix plus its name, so
		// "trim" gets "predefined:standardtrim".
		FunctionImpl f = FunctionImpl.newPrototype(new LocationImpl(PREDEFINED_STANDARD + name), name, argNames, argTypes, returnType);

		// HashMap.put silently overwrites, so the last declaration with a given name wins.
		standardFunctions.put(name, f);
		categoryMap.put(name, category);
		// A category's list is created the first time one of its functions is registered; that
		// first call also fixes the category's position in iteration order.
		List<String> l = categoryList.get(category);
		if (l == null) {
			l = new ArrayList<String>();
			categoryList.put(category, l);
		}
		l.add(name);
		// The same object stored in standardFunctions is returned, so each constant and its map
		// entry refer to one instance.
		return f;
	}

}
