/*
 * Prints Java getter, setter, property-accessor and column-name methods for mapped properties to
 * standard output by filling placeholders in a text template. main reads one of three inputs,
 * chosen by the FROM_VALUE constant: pasted field declarations, a fixed name-to-type map, or two
 * words typed on the console. Each property fills the four placeholders from its name and type,
 * each with a lower- and an upper-case first letter.
 */
package de.galvevel.workbench.db.orm.property.gen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class OrmGetSetPropertyGenerator {

	private enum From {
		CONSOLE,
		MAP,
		DATA
	}

	/**
	 * Fixed when compiled; change it to switch the input source that main uses.
	 */
	private static final From FROM_VALUE = From.DATA;


	/**
	 * The placeholder markers go through replaceAll as regular expressions, and '#' has no special
	 * meaning there, so they match literally.
	 */
	private static final String SMALL_PROP = "#SP#";
	private static final String BIG_PROP = "#BP#";
	private static final String SMALL_TYPE = "#ST#";
	private static final String BIG_TYPE = "#BT#";

	private static void fromData() {

		String DATA =
				"private MappedStringProperty schema;"
				+"\n\tprivate MappedLongProperty databaseId;"
				+"\n\tprivate MappedStringProperty isGrantAllowed;";

		System.out.println("// GETTER/SETTER ");

		// Modifiers are removed and the text is split on ';' into "Type name" pairs. split drops
		// the trailing empty piece after the last ';'.
		String[] propertyDataLine = DATA.replaceAll("private ", "").replaceAll("public ", "").split(";");
		for (String propertyData : propertyDataLine) {
			propertyData = propertyData.trim();

			// Each entry must be exactly a type and a name separated by one space, for example
			// "MappedLongProperty databaseId".
			String[] typeProp = propertyData.split(" ");

			String Type = typeProp[0];
			String property = typeProp[1];

			// "MappedLongProperty" becomes "Long" for #BT#, and the else branch below lowers it to
			// "long" for #ST#. The result is, for example, "public long getDatabaseId()" and
			// "public LongProperty databaseIdProperty()". "String" keeps its capital letter in
			// both places.
			Type = Type.replaceAll("Mapped", "").replaceAll("Property", "");

			String Property = firstLetterToUpper(property);
			String type;
			if(Type.equals("String")) {
				type = Type;
			}else {
				type = firstLetterToLower(Type);
			}

			System.out.println(template
					.replaceAll(BIG_PROP, Property)
					.replaceAll(SMALL_PROP, property)
					.replaceAll(SMALL_TYPE, type)
					.replaceAll(BIG_TYPE, Type)
					+ "\n"
					);
		}
	}

	private static void fromMap() {
		// Keys are property names and values are types as written; LinkedHashMap keeps the output
		// in insertion order.
		Map<String, String> map = new LinkedHashMap<>();

		map.put("name"			, "String");
		map.put("driver"		, "String");
		map.put("url"			, "String");
		map.put("usr"			, "String");
		map.put("pwd"			, "String");

		for (String property : map.keySet()) {
			String Property =  firstLetterToUpper(property);
			String type = map.get(property);
			String Type;
			if(type.equals("String")) {
				Type=type;
			}else {
				// A primitive such as "long" becomes "Long" for the JavaFX property type name.
				Type = firstLetterToUpper(type);
			}

			System.out.println(template
					.replaceAll(BIG_PROP, Property)
					.replaceAll(SMALL_PROP, property)
					.replaceAll(SMALL_TYPE, type)
					.replaceAll(BIG_TYPE, Type)
					+ "\n"
					);
		}
	}


	public static void main(String[] args) {
		switch (FROM_VALUE) {
		case CONSOLE: fromConsole(); 		break;
		case MAP: fromMap(); 				break;
		case DATA: fromData(); 				break;
		default: 															break;
		}
	}


	private static void fromConsole() {
		// try-with-resources closes the Scanner, and with it System.in.
		try (Scanner sc = new Scanner(System.in)) {
			System.out.print("Property Name: ");
			String property = sc.next();
			String Property =  firstLetterToUpper(property);
			System.out.print("Primitve Type: ");
			String type = sc.next();
			String Type;
			if(type.equals("String")) {
				Type=type;
			}else {
				Type = firstLetterToUpper(type);
			}

			System.out.println(template
					.replaceAll(BIG_PROP, Property)
					.replaceAll(SMALL_PROP, property)
					.replaceAll(SMALL_TYPE, type)
					.replaceAll(BIG_TYPE, Type)
					);
		}
	}

	private static String firstLetterToUpper(String word) {
		// The word must not be empty, since substring(0, 1) on "" throws
		// StringIndexOutOfBoundsException.
		return word.substring(0, 1).toUpperCase() + word.substring(1);
	}

	private static String firstLetterToLower(String word) {
		return word.substring(0, 1).toLowerCase() + word.substring(1);
	}


	/**
	 * Generates four methods per property: #ST# is the getter and setter type, and #BT# is
	 * prefixed to "Property" to form the accessor's return type.
	 */
	static String template =
			"public #ST# get#BP#() {return #SP#.getValue();}"
					+"\npublic void set#BP#(#ST# #SP#) {this.#SP#.setValue(#SP#);}"
					+"\npublic #BT#Property #SP#Property() {return #SP#.valueProperty();}"
					+"\npublic String get#BP#ColumnName() {return #SP#.getColumnName();}"
			;
}
