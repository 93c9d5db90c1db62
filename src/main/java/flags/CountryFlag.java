package flags;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A country that has a flag image: its ISO code and its name in the device's language. The
 * selectable list is loaded by loadAll or loadCodes and read with getFlags.
 */
public class CountryFlag implements Comparable<CountryFlag> {
	public static List<CountryFlag> flags = new ArrayList<CountryFlag>();

	public final String code;
	public final String name;

	public CountryFlag(String code) {
		this.code = code;
		this.name = new Locale("", code).getDisplayCountry();
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * Lists every country that has a flag, in the order of their codes.
	 */
	public static void loadAll(FlagImages images) {
		List<String> codes = new ArrayList<String>();
		for (String code : Locale.getISOCountries()) {
			codes.add(code);
		}
		loadCodes(images, codes);
	}

	/**
	 * Lists the countries of these codes that have a flag, in the given order.
	 */
	public static void loadCodes(FlagImages images, List<String> codes) {
		List<CountryFlag> list = new ArrayList<CountryFlag>();
		for (String code : codes) {
			if (images.getBitmap(code) != null) {
				list.add(new CountryFlag(code));
			}
		}
		flags = list;
	}

	public static List<CountryFlag> getFlags() {
		return flags;
	}

	/**
	 * The listed country with this code, or null.
	 */
	public static CountryFlag findByCode(String code) {
		for (CountryFlag flag : flags) {
			if (flag.code.equals(code)) {
				return flag;
			}
		}
		return null;
	}

	@Override
	public int compareTo(CountryFlag other) {
		return name.compareToIgnoreCase(other.name);
	}
}
