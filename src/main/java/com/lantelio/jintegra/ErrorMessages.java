/*
 * Holds the program's message and log texts as public static String fields, fills them when the
 * class is loaded, and offers helpers that format them with arguments. The JVM runs the field
 * initializers from top to bottom, and most of them pass their literal through decodeString, which
 * XORs each character with a repeating five-value key. Next, translator is fetched from Manager.
 * If one is present, the static block walks the declared fields by reflection and replaces each
 * String value with translator.textOf(fieldName, currentValue). The translate overloads pass a
 * pattern and its arguments to java.text.MessageFormat, and classForName wraps Class.forName.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * Error message texts. When a com.lantelio.spi.Translate provider is available, each
 * message is replaced at class load by the provider's text for the field's name.
 */

class ErrorMessages
{
	  /**
	   * A static Class field with no initializer, so it holds null when the translation loop reads
	   * it; null is not an instance of String, so the loop leaves it alone. The loop still calls
	   * Field.get(null) on it, so it must stay static: on an instance field that call would throw
	   * and abort class initialization.
	   */
	  static Class cachedClass;
	  /**
	   * The first field the JVM initializes, and the first call to decodeString. A private static
	   * method declared far below can be called here because methods, unlike fields, need no
	   * textual ordering. decodeString reads no static state, so it gives the same result however
	   * early it runs. CONFIG_VERSION reads this value two lines down, so this line must stay
	   * above it.
	   */
	  public static String ROOT_VERSION = decodeString("");
	  /**
	   * Unlike its neighbours, this version string is a plain literal and does not go through
	   * decodeString. It is still a String, so the translation block can replace it like any other
	   * field, using the key SB_VERSION.
	   */
	  public static String SB_VERSION = "";
	  /**
	   * Built once from the two fields above, joined by a single space, at the moment this
	   * initializer runs. That is before the static block at the bottom, so if the translator
	   * later replaces ROOT_VERSION or SB_VERSION, this field keeps the earlier texts unless the
	   * translator also returns its own text for the key CONFIG_VERSION. An initializer that reads
	   * a field declared lower down sees null, because static initializers run in source order.
	   */
	  public static String CONFIG_VERSION = ErrorMessages.ROOT_VERSION + " " + ErrorMessages.SB_VERSION;
	  /**
	   * From here on, most fields follow one pattern: a public static non-final String whose first
	   * value comes from decodeString. Being non-final matters. The static block writes new values
	   * through Field.set, and setting a static final field by reflection throws
	   * IllegalAccessException. The block would turn that into a RuntimeException, and class
	   * initialization would fail.
	   */
	  public static String EXCEPTION_REJECTING_CALL = decodeString("");
	  public static String OBJECT_EXPORT_BANNED = decodeString("");
	  public static String OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED = decodeString("");
	  public static String NO_SPI_SOCKET_MANAGER = decodeString("");
	  public static String NO_SPI_DES = decodeString("");
	  public static String NO_SPI_LICENSE = decodeString("");
	  public static String NO_SPI_THREAD_MANAGER = decodeString("");
	  public static String NO_LICENSE = decodeString("");
	  public static String BAD_LICENSE = decodeString("");
	  public static String EXPIRED_LICENSE = decodeString("");
	  /**
	   * Besides being a message in its own right, this is the prefix of the RuntimeException
	   * thrown when translation fails. getDeclaredFields returns fields in no guaranteed order. So
	   * when a failure happens, this field may already hold the translator's text or may still
	   * hold its decoded value.
	   */
	  public static String INTERNAL_ERROR_TRANSLATING = decodeString("");
	  public static String RPC_LISTENER_STARTED = decodeString("");
	  public static String REM_OR_TS = decodeString("");
	  public static String LOGGER_THREAD_DESC = decodeString("");
	  public static String NATIVE_INIT_THREAD_DESC = decodeString("");
	  public static String PONG_THREAD_DESC = decodeString("");
	  public static String CID_RH_THREAD_DESC = decodeString("");
	  public static String RH_THREAD_DESC = decodeString("");
	  /**
	   * Fields named with a leading underscore, a number and an L suffix start here. The
	   * translation block uses the exact field name as the lookup key, so _5L is the string handed
	   * to textOf. Renaming a field changes the key it is looked up by. The numbers have gaps, and
	   * nothing in this class depends on them being contiguous.
	   */
	  public static String _5L = decodeString("");
	  public static String _12L = decodeString("");
	  public static String _14L = decodeString("");
	  public static String _32L = decodeString("");
	  public static String _33L = decodeString("");
	  public static String _58L = decodeString("");
	  public static String _59L = decodeString("");
	  public static String _64L = decodeString("");
	  public static String _65L = decodeString("");
	  public static String _67L = decodeString("");
	  public static String _68L = decodeString("");
	  public static String _69L = decodeString("");
	  public static String _70L = decodeString("");
	  public static String _71L = decodeString("");
	  public static String _86L = decodeString("");
	  public static String _89L = decodeString("");
	  public static String _100L = decodeString("");
	  public static String _101L = decodeString("");
	  public static String _102L = decodeString("");
	  public static String _103L = decodeString("");
	  public static String _109L = decodeString("");
	  public static String _111L = decodeString("");
	  public static String _230L = decodeString("");
	  public static String _231L = decodeString("");
	  public static String _232L = decodeString("");
	  public static String _233L = decodeString("");
	  public static String _234L = decodeString("");
	  public static String _240L = decodeString("");
	  public static String _995L = decodeString("");
	  public static String _996L = decodeString("");
	  public static String _997L = decodeString("");
	  public static String _998L = decodeString("");
	  public static String _1001L = decodeString("");
	  public static String _1056L = decodeString("");
	  public static String _1057L = decodeString("");
	  public static String _1058L = decodeString("");
	  public static String _1059L = decodeString("");
	  public static String _1060L = decodeString("");
	  public static String _1061L = decodeString("");
	  public static String _1062L = decodeString("");
	  public static String _1064L = decodeString("");
	  public static String _1067L = decodeString("");
	  public static String _1069L = decodeString("");
// Message constants, each decoded once when the class is loaded.


    public static String _1070L = decodeString("");

    /**
     * Gaps in the numbering, such as the jump after _1070L, do not matter to the code here. Fields
     * are found by reflection, not by index or by arithmetic on the number in their names.
     */
    public static String _1114L = decodeString("");

    public static String _1115L = decodeString("");

    public static String _1150L = decodeString("");

    public static String _1151L = decodeString("");

    public static String _1152L = decodeString("");

    public static String _1153L = decodeString("");

    public static String _1154L = decodeString("");

    public static String _2202L = decodeString("");

    public static String _2250L = decodeString("");

    public static String _2401L = decodeString("");

    public static String _2402L = decodeString("");

    public static String _2404L = decodeString("");

    /**
     * Declared after _2404L even though its number is lower. Source order decides only when each
     * initializer runs. It does not affect lookups, which go by name. These lines can therefore be
     * reordered without changing any value, as long as no initializer reads another field.
     */
    public static String _1200L = decodeString("");

    public static String _1201L = decodeString("");

    public static String _1203L = decodeString("");

    public static String _1204L = decodeString("");

    public static String _1205L = decodeString("");

    public static String _1206L = decodeString("");

    public static String _1209L = decodeString("");

    public static String _1210L = decodeString("");

    public static String _1211L = decodeString("");

    public static String _1212L = decodeString("");

    public static String _1213L = decodeString("");

    public static String _1214L = decodeString("");

    public static String _1216L = decodeString("");

    public static String _1217L = decodeString("");

    public static String _1218L = decodeString("");

    public static String _1219L = decodeString("");

    public static String _1220L = decodeString("");

    public static String _1221L = decodeString("");

    public static String _1222L = decodeString("");

    public static String _1223L = decodeString("");

    public static String _1225L = decodeString("");

    public static String _1226L = decodeString("");

    public static String _1228L = decodeString("");

    public static String _1229L = decodeString("");

    public static String _1230L = decodeString("");

    public static String _1231L = decodeString("");

    public static String _1232L = decodeString("");

    public static String _1233L = decodeString("");

    public static String _1234L = decodeString("");

    public static String _1235L = decodeString("");

    public static String _1236L = decodeString("");

    public static String _1237L = decodeString("");

    public static String _1238L = decodeString("");

    public static String _1239L = decodeString("");

    public static String _1240L = decodeString("");

    public static String _1241L = decodeString("");

    public static String _1242L = decodeString("");

    public static String _1243L = decodeString("");

    public static String _1244L = decodeString("");

    public static String _1245L = decodeString("");

    /**
     * Code reads these fields as ErrorMessages._1300L and the like. Reading a static field this
     * way triggers class initialization first. By the time the read returns, the static block has
     * finished, so the value seen is the translated one whenever a translator was present.
     */
    public static String _1300L = decodeString("");

    public static String _1301L = decodeString("");

    public static String _1302L = decodeString("");

    public static String _1303L = decodeString("");


	
	  	/**
	  	 * The naming switches to an errorMessage prefix followed by a number. The full field name,
	  	 * prefix included, is what textOf receives as the key, so the prefix is as significant to
	  	 * the lookup as the digits.
	  	 */
	  	public static String errorMessage1304	= decodeString("");

		public static String errorMessage1305	= decodeString("");

		public static String errorMessage1306	= decodeString("");
	  	
	  	public static String errorMessage1307	= decodeString("");
	  	
	  	public static String errorMessage1308	= decodeString("");
	  	
	  	public static String errorMessage1309	= decodeString("");

		public static String errorMessage1310	= decodeString("");
	  	
	  	public static String errorMessage1311	= decodeString("");

		public static String errorMessage1312	= decodeString("");
	  	
	  	public static String errorMessage1313	= decodeString("");
	  	
	  	public static String errorMessage1314	= decodeString("");

		public static String errorMessage1315	= decodeString("");

		public static String errorMessage1316	= decodeString("");
	  	
	  	public static String errorMessage1317	= decodeString("");
	  	
	  	public static String errorMessage1318	= decodeString("");
	  	
	  	public static String errorMessage1319	= decodeString("");

		public static String errorMessage1320	= decodeString("");
	  	
	  	public static String errorMessage1321	= decodeString("");

		public static String errorMessage1322	= decodeString("");
	  	
	  	public static String errorMessage1323	= decodeString("");
	  	
	  	public static String errorMessage1324	= decodeString("");

		public static String errorMessage1325	= decodeString("");

		public static String errorMessage1326	= decodeString("");
	  	
	  	public static String errorMessage1327	= decodeString("");
	  	
	  	public static String errorMessage1328	= decodeString("");
	  	
	  	public static String errorMessage1329	= decodeString("");

		public static String errorMessage1330	= decodeString("");
	  	
	  	public static String errorMessage1331	= decodeString("");

		public static String errorMessage1332	= decodeString("");
	  	
	  	public static String errorMessage1333	= decodeString("");
	  	
	  	public static String errorMessage1334	= decodeString("");

		public static String errorMessage1335	= decodeString("");

		public static String errorMessage1336	= decodeString("");
	  	
	  	public static String errorMessage1337	= decodeString("");
	  	
	  	public static String errorMessage1338	= decodeString("");
	  	
	
	/**
	 * The class itself is package-private, so these public fields can be named directly only from
	 * code in com.lantelio.jintegra or reached through reflection. The public modifier does not
	 * widen their reach beyond the package.
	 */
	public static String errorMessage1340	= decodeString("");
	public static String errorMessage1341	= decodeString("");
	public static String errorMessage1342	= decodeString("");
	public static String errorMessage1343	= decodeString("");
	public static String errorMessage1344	= decodeString("");
	public static String errorMessage1345	= decodeString("");
	public static String errorMessage1346	= decodeString("");
	public static String errorMessage1347	= decodeString("");
	public static String errorMessage1348	= decodeString("");
	public static String errorMessage1349	= decodeString("");
	public static String errorMessage1350	= decodeString("");
	public static String errorMessage1351	= decodeString("");
	public static String errorMessage1352	= decodeString("");
	public static String errorMessage1353	= decodeString("");
	public static String errorMessage1354	= decodeString("");
	public static String errorMessage1355	= decodeString("");


// A run of static string fields whose values come from decodeString.

	
	public static String errorMessage1356 	= decodeString("");
	public static String errorMessage1357 	= decodeString("");
	public static String errorMessage1358 	= decodeString("");
	public static String errorMessage1359	= decodeString("");
 
	/**
	 * Each decodeString call allocates a fresh char array and a new String. The several hundred
	 * initializers here therefore cost one pass over their literal apiece during class load. After
	 * that, reading a field is a plain field access with no decoding.
	 */
	public static String errorMessage1360	= decodeString("");
	public static String errorMessage1361	= decodeString("");
	public static String errorMessage1362	= decodeString("");
	public static String errorMessage1363	= decodeString("");
	public static String errorMessage1364	= decodeString("");	

	public static String errorMessage1365   = decodeString("");
	public static String errorMessage1366   = decodeString("");	
	public static String errorMessage1367   = decodeString("");
	public static String errorMessage1368   = decodeString("");
	public static String errorMessage1369   = decodeString("");		
 
	public static String errorMessage1370   = decodeString("");
	public static String errorMessage1371   = decodeString("");
	public static String errorMessage1372   = decodeString("");
	public static String errorMessage1373   = decodeString("");
	public static String errorMessage1374	= decodeString("");	
	public static String errorMessage1375	= decodeString("");	
	public static String errorMessage1376	= decodeString("");	
	public static String errorMessage1377	= decodeString("");	
	public static String errorMessage1378	= decodeString("");	
	public static String errorMessage1379	= decodeString("");	
	public static String errorMessage1380	= decodeString("");	
	public static String errorMessage1381	= decodeString("");	
	public static String errorMessage1382	= decodeString("");	
	public static String errorMessage1383	= decodeString("");	
	public static String errorMessage1384	= decodeString("");	
	public static String errorMessage1385	= decodeString("");	
	public static String errorMessage1386	= decodeString("");		
	public static String errorMessage1387	= decodeString("");		
	public static String errorMessage1388	= decodeString("");		
	public static String errorMessage1389	= decodeString("");		
	public static String errorMessage1390	= decodeString("");		
	public static String errorMessage1391	= decodeString("");
	public static String errorMessage1392	= decodeString("");
	public static String errorMessage1393	= decodeString("");
	public static String errorMessage1394	= decodeString("");
	public static String errorMessage1395	= decodeString("");
	
	/**
	 * When one of these values is passed to a translate helper at the bottom, MessageFormat reads
	 * it as a pattern. In that syntax {0} and {1} mark argument slots, and a single apostrophe
	 * starts quoted text. A message that must show a literal apostrophe or brace needs it doubled
	 * or quoted, and the same holds for any replacement text the translator returns.
	 */
	public static String errorMessage1459	= decodeString("");
	public static String errorMessage1460	= decodeString("");
	
	public static String errorMessage1700	= decodeString("");
	public static String errorMessage1701	= decodeString("");
	public static String errorMessage1702	= decodeString("");
	public static String errorMessage1703	= decodeString("");
	public static String errorMessage1704	= decodeString("");
	public static String errorMessage1705	= decodeString("");
	public static String errorMessage1706	= decodeString("");
	public static String errorMessage1707	= decodeString("");
	public static String errorMessage1708	= decodeString("");
	public static String errorMessage1709	= decodeString("");
	public static String errorMessage1710	= decodeString("");
	
	
   /**
    * Another naming prefix, stringConstant plus a number. The code treats these fields exactly
    * like the message fields around them: decodeString sets their first value, and the static
    * block may replace it.
    */
   public static String stringConstant1711 = decodeString("");
   public static String stringConstant1712 = decodeString("");
   public static String stringConstant1713 = decodeString("");
   public static String stringConstant1714 = decodeString("");
   public static String stringConstant1715 = decodeString("");
   public static String stringConstant1716 = decodeString("");
   public static String stringConstant1717 = decodeString("");
   public static String stringConstant1718 = decodeString("");
   public static String stringConstant1719 = decodeString("");
   public static String stringConstant1720 = decodeString("");
   public static String stringConstant1721 = decodeString("");
   public static String stringConstant1722 = decodeString("");
   public static String stringConstant1723 = decodeString("");
   public static String stringConstant1724 = decodeString("");
   public static String stringConstant1725 = decodeString("");
   public static String stringConstant1726 = decodeString("");
   public static String stringConstant1727 = decodeString("");
   public static String stringConstant1728 = decodeString("");
   public static String stringConstant1730 = decodeString("");
   public static String stringConstant1732 = decodeString("");
   public static String stringConstant1733 = decodeString("");
   public static String stringConstant1734 = decodeString("");
   public static String stringConstant1735 = decodeString("");
   public static String stringConstant1736 = decodeString("");
   public static String stringConstant1737 = decodeString("");
   public static String stringConstant1739 = decodeString("");
   public static String stringConstant1740 = decodeString("");
   public static String stringConstant1741 = decodeString("");
   public static String stringConstant1742 = decodeString("");
   public static String stringConstant1743 = decodeString("");
   public static String stringConstant1744 = decodeString("");
   public static String stringConstant1745 = decodeString("");
   public static String stringConstant1746 = decodeString("");
   public static String stringConstant1747 = decodeString("");
   public static String stringConstant1748 = decodeString("");
   public static String stringConstant1749 = decodeString("");
   public static String stringConstant1750 = decodeString("");
   public static String stringConstant1751 = decodeString("");
   public static String stringConstant1752 = decodeString("");
   public static String stringConstant1753 = decodeString("");
   public static String stringConstant1754 = decodeString("");
   public static String stringConstant1755 = decodeString("");
   public static String stringConstant1756 = decodeString("");
   public static String stringConstant1757 = decodeString("");
   public static String stringConstant1758 = decodeString("");
   public static String stringConstant1759 = decodeString("");
   public static String stringConstant1760 = decodeString("");
   public static String stringConstant1761 = decodeString("");
   public static String stringConstant1762 = decodeString("");
   public static String stringConstant1763 = decodeString("");
   public static String stringConstant1764 = decodeString("");
   public static String stringConstant1765 = decodeString("");
   public static String stringConstant1766 = decodeString("");
   public static String stringConstant1767 = decodeString("");
   public static String stringConstant1768 = decodeString("");
   public static String stringConstant1769 = decodeString("");
   public static String stringConstant1770 = decodeString("");
   public static String stringConstant1771 = decodeString("");
   public static String stringConstant1772 = decodeString("");
   public static String stringConstant1773 = decodeString("");
   public static String stringConstant1774 = decodeString("");
   public static String stringConstant1775 = decodeString("");
   public static String stringConstant1777 = decodeString("");
   public static String stringConstant1778 = decodeString("");
   public static String stringConstant1779 = decodeString("");
   public static String stringConstant1780 = decodeString("");
   public static String stringConstant1781 = decodeString("");
   public static String stringConstant1782 = decodeString("");
   public static String stringConstant1783 = decodeString("");
   public static String stringConstant1784 = decodeString("");
   public static String stringConstant1785 = decodeString("");
   public static String stringConstant1786 = decodeString("");
   public static String stringConstant1787 = decodeString("");
	/**
	 * Another prefix, message plus a number. Because the fields are public and not final, code in
	 * the package can assign them later, and such an assignment replaces whatever the static block
	 * produced.
	 */
	public static String message1788 = decodeString("");
	public static String message1789 = decodeString("");
	public static String message1790 = decodeString("");
	public static String message1791 = decodeString("");
	public static String message1792 = decodeString("");
	public static String message1793 = decodeString("");
	public static String message1794 = decodeString("");
	public static String message1795 = decodeString("");
	public static String message1796 = decodeString("");
	public static String message1797 = decodeString("");
	public static String message1798 = decodeString("");
	public static String message1799 = decodeString("");
	public static String message1800 = decodeString("");
 	public static String message1801 = decodeString("");
	public static String message1802 = decodeString("");
	public static String message1803 = decodeString("");
	public static String message1804 = decodeString("");
	public static String message1805 = decodeString("");
	public static String message1806 = decodeString("");
	public static String message1807 = decodeString("");
	public static String message1808 = decodeString("");
	public static String message1809 = decodeString("");
	public static String message1810 = decodeString("");
	public static String message1811 = decodeString("");
	public static String message1812 = decodeString("");
	public static String message1813 = decodeString("");
	public static String message1814 = decodeString("");
	public static String message1815 = decodeString("");
	public static String message1816 = decodeString("");
	public static String message1817 = decodeString("");
	public static String message1818 = decodeString("");
	public static String message1819 = decodeString("");
	public static String message1820 = decodeString("");
	public static String message1821 = decodeString("");
	public static String message1822 = decodeString("");
	public static String message1823 = decodeString("");
	public static String message1824 = decodeString("");
	public static String message1825 = decodeString("");
	public static String message1826 = decodeString("");
	public static String message1827 = decodeString("");
	public static String message1828 = decodeString("");
	public static String message1829 = decodeString("");
	public static String message1830 = decodeString("");
	public static String message1831 = decodeString("");
	public static String message1832 = decodeString("");
  /**
   * Numbering jumps from message1832 to message1898 here. A new message needs only one more field
   * initialized the same way. The static block picks it up without any change, because it
   * enumerates the declared fields rather than a fixed list.
   */
  public static String message1898 = decodeString("");
  public static String message1899 = decodeString("");
  public static String message1900 = decodeString("");
  public static String message1901 = decodeString("");
  public static String message1902 = decodeString("");
  public static String message1903 = decodeString("");
  public static String message1904 = decodeString("");
  public static String message1905 = decodeString("");
  public static String message1906 = decodeString("");
  public static String message1907 = decodeString("");
  public static String message1908 = decodeString("");
  public static String message1909 = decodeString("");
  public static String message1910 = decodeString("");
  public static String message1911 = decodeString("");
  public static String message1912 = decodeString("");
  public static String message1913 = decodeString("");
  public static String message6118 = decodeString("");

  // HRESULT error strings
  public static String hresultUnexpected = decodeString("");
  /**
   * These hresult-prefixed fields are named in words rather than by code, and those word names are
   * the keys the translator sees.
   */
  public static String hresultNotImplemented = decodeString("");
  public static String hresultOutOfMemory = decodeString("");
  public static String hresultInvalidArg = decodeString("");
  public static String hresultNoInterface = decodeString("");
  public static String hresultPointer = decodeString("");
// Message strings for COM HRESULT codes; each field is named after its code.
    public static String _0X80070006L = decodeString("");
    /**
     * For the fields named after codes, the key is the name exactly as written: the leading
     * underscore, the 0X prefix, the upper-case hex digits and the trailing L. So _0X8000400AL is
     * a different key from any lower-case spelling of the same digits.
     */
    public static String _0X80004004L = decodeString("");
    public static String _0X80004005L = decodeString("");
    public static String _0X80070005L = decodeString("");
    public static String _0X80000001L = decodeString("");
    public static String _0X80000002L = decodeString("");
    public static String _0X80000003L = decodeString("");
    public static String _0X80000004L = decodeString("");
    public static String _0X80000005L = decodeString("");
    public static String _0X80000006L = decodeString("");
    public static String _0X80000007L = decodeString("");
    public static String _0X80000008L = decodeString("");
    public static String _0X80000009L = decodeString("");
    public static String _0X8000000AL = decodeString("");
    public static String _0X80004006L = decodeString("");
    public static String _0X80004007L = decodeString("");
    public static String _0X80004008L = decodeString("");
    public static String _0X80004009L = decodeString("");
    public static String _0X8000400AL = decodeString("");
    public static String _0X8000400BL = decodeString("");
    public static String _0X8000400CL = decodeString("");
    public static String _0X8000400DL = decodeString("");
    public static String _0X8000400EL = decodeString("");
    public static String _0X8000400FL = decodeString("");
    public static String _0X80004010L = decodeString("");
    public static String _0X80004011L = decodeString("");
    public static String _0X80004012L = decodeString("");
    public static String _0X80004013L = decodeString("");
    public static String _0X80004014L = decodeString("");
    public static String _0X80004015L = decodeString("");
    public static String _0X80004016L = decodeString("");
    public static String _0X80004017L = decodeString("");
    public static String _0X80004018L = decodeString("");
    public static String _0X80004019L = decodeString("");
    public static String _0X8000401AL = decodeString("");
    public static String _0X8000401BL = decodeString("");
    public static String _0X8000401CL = decodeString("");
    public static String _0X8000401DL = decodeString("");
    public static String _0X8000401EL = decodeString("");
    public static String _0X8000401FL = decodeString("");
    public static String _0X80004020L = decodeString("");
    public static String _0X80004021L = decodeString("");
    public static String _0X80040000L = decodeString("");
    public static String _0X80040001L = decodeString("");
    public static String _0X80040002L = decodeString("");
    public static String _0X80040003L = decodeString("");
    public static String _0X80040004L = decodeString("");
    public static String _0X80040005L = decodeString("");
    public static String _0X80040006L = decodeString("");
    public static String _0X80040007L = decodeString("");
    public static String _0X80040008L = decodeString("");
    public static String _0X80040009L = decodeString("");
    public static String _0X8004000AL = decodeString("");
    public static String _0X8004000BL = decodeString("");
    public static String _0X8004000CL = decodeString("");
    public static String _0X8004000DL = decodeString("");
    public static String _0X8004000EL = decodeString("");
    public static String _0X8004000FL = decodeString("");
    public static String _0X80040010L = decodeString("");
    public static String _0X80040011L = decodeString("");
    public static String _0X80040012L = decodeString("");
    public static String _0X80040064L = decodeString("");
    public static String _0X80040065L = decodeString("");
    public static String _0X80040066L = decodeString("");
    public static String _0X80040067L = decodeString("");
    public static String _0X80040068L = decodeString("");
    public static String _0X80040069L = decodeString("");
    public static String _0X8004006AL = decodeString("");
    public static String _0X8004006BL = decodeString("");
    public static String _0X8004006CL = decodeString("");
    public static String _0X8004006DL = decodeString("");
    public static String _0X80040110L = decodeString("");
    public static String _0X80040111L = decodeString("");
    public static String _0X80040140L = decodeString("");
    public static String _0X80040150L = decodeString("");
    public static String _0X80040151L = decodeString("");
    public static String _0X80040152L = decodeString("");
    public static String _0X80040153L = decodeString("");
    public static String _0X80040154L = decodeString("");
    public static String _0X80040155L = decodeString("");

    /**
     * Here the codes appear only inside field names. The translation block treats those names
     * purely as text keys and never parses the hex digits in them.
     */
    public static String _0X80040170L = decodeString("");
    public static String _0X80040180L = decodeString("");
    public static String _0X80040181L = decodeString("");
    public static String _0X800401A0L = decodeString("");
    public static String _0X800401A1L = decodeString("");
    public static String _0X800401C0L = decodeString("");
    public static String _0X800401C1L = decodeString("");
    public static String _0X800401C2L = decodeString("");
    public static String _0X800401C3L = decodeString("");
    public static String _0X800401C4L = decodeString("");
    public static String _0X800401C5L = decodeString("");
    public static String _0X800401D0L = decodeString("");
    public static String _0X800401D1L = decodeString("");
    public static String _0X800401D2L = decodeString("");
    public static String _0X800401D3L = decodeString("");
    public static String _0X800401D4L = decodeString("");
    public static String _0X800401E0L = decodeString("");
    public static String _0X800401E1L = decodeString("");
    public static String _0X800401E2L = decodeString("");
    public static String _0X800401E3L = decodeString("");
    public static String _0X800401E4L = decodeString("");
    public static String _0X800401E5L = decodeString("");
    public static String _0X800401E6L = decodeString("");
    public static String _0X800401E7L = decodeString("");
    public static String _0X800401E8L = decodeString("");
    public static String _0X800401E9L = decodeString("");
    public static String _0X800401EAL = decodeString("");
    public static String _0X800401EBL = decodeString("");
    public static String _0X800401ECL = decodeString("");
    public static String _0X800401EDL = decodeString("");
    public static String _0X800401EEL = decodeString("");
    public static String _0X800401EFL = decodeString("");
    public static String _0X800401F0L = decodeString("");
    public static String _0X800401F1L = decodeString("");
    public static String _0X800401F2L = decodeString("");
    public static String _0X800401F3L = decodeString("");
    public static String _0X800401F4L = decodeString("");
    public static String _0X800401F5L = decodeString("");
    public static String _0X800401F6L = decodeString("");
    public static String _0X800401F7L = decodeString("");
    public static String _0X800401F8L = decodeString("");
    public static String _0X800401F9L = decodeString("");
    public static String _0X800401FAL = decodeString("");
    public static String _0X800401FBL = decodeString("");
    public static String _0X800401FCL = decodeString("");
    public static String _0X800401FDL = decodeString("");
    public static String _0X800401FEL = decodeString("");
    public static String _0X800401FFL = decodeString("");
    public static String _0X00040000L = decodeString("");
    public static String _0X00040001L = decodeString("");
    public static String _0X00040002L = decodeString("");
    public static String _0X00040100L = decodeString("");
    public static String _0X00040101L = decodeString("");
    public static String _0X00040102L = decodeString("");
    public static String _0X00040130L = decodeString("");
    public static String _0X00040140L = decodeString("");
    public static String _0X00040170L = decodeString("");
    public static String _0X00040171L = decodeString("");
    public static String _0X00040172L = decodeString("");
    public static String _0X00040180L = decodeString("");
    public static String _0X00040181L = decodeString("");
    public static String _0X00040182L = decodeString("");
    public static String _0X000401A0L = decodeString("");
    public static String _0X000401C0L = decodeString("");
    public static String _0X000401E2L = decodeString("");
    public static String _0X000401E4L = decodeString("");
    public static String _0X000401E5L = decodeString("");
    public static String _0X000401E6L = decodeString("");
    public static String _0X000401E7L = decodeString("");
    public static String _0X80080001L = decodeString("");
    public static String _0X80080002L = decodeString("");
    public static String _0X80080003L = decodeString("");
    public static String _0X80080004L = decodeString("");
    public static String _0X80080005L = decodeString("");
    public static String _0X80080006L = decodeString("");
    public static String _0X80080007L = decodeString("");
    public static String _0X80080008L = decodeString("");
    public static String _0X80080009L = decodeString("");
    public static String _0X80080010L = decodeString("");
    public static String _0X80080011L = decodeString("");
    public static String _0X00080012L = decodeString("");
    /**
     * Every thread sees the same values. Class initialization runs under the JVM's initialization
     * lock, so a thread that first touches ErrorMessages while another is loading it waits until
     * decoding and translation have both finished, and then reads the final values.
     */
    public static String _0X80020001L = decodeString("");
    public static String _0X80020003L = decodeString("");
    public static String _0X80020004L = decodeString("");
    public static String _0X80020005L = decodeString("");
    public static String _0X80020006L = decodeString("");
    public static String _0X80020007L = decodeString("");
    public static String _0X80020008L = decodeString("");
    public static String _0X80020009L = decodeString("");
    public static String _0X8002000AL = decodeString("");
    public static String _0X8002000BL = decodeString("");
    public static String _0X8002000CL = decodeString("");
    public static String _0X8002000DL = decodeString("");
    public static String _0X8002000EL = decodeString("");
    public static String _0X8002000FL = decodeString("");
    public static String _0X80020010L = decodeString("");
    public static String _0X80020011L = decodeString("");
    public static String _0X80028016L = decodeString("");
    public static String _0X80028018L = decodeString("");


    public static String _0X80028019L = decodeString("");
    public static String _0X8002801CL = decodeString("");
    public static String _0X8002801DL = decodeString("");
    public static String _0X80028027L = decodeString("");
    public static String _0X80028028L = decodeString("");
    public static String _0X80028029L = decodeString("");
    public static String _0X8002802AL = decodeString("");
    public static String _0X8002802BL = decodeString("");
    public static String _0X8002802CL = decodeString("");
    public static String _0X8002802DL = decodeString("");
    public static String _0X8002802EL = decodeString("");
    public static String _0X8002802FL = decodeString("");
    public static String _0X800288BDL = decodeString("");
    public static String _0X800288C5L = decodeString("");
    public static String _0X800288C6L = decodeString("");
    public static String _0X800288CFL = decodeString("");
    public static String _0X80028CA0L = decodeString("");
    public static String _0X80028CA1L = decodeString("");
    public static String _0X80028CA2L = decodeString("");
    public static String _0X80028CA3L = decodeString("");
    public static String _0X80029C4AL = decodeString("");
    public static String _0X80029C83L = decodeString("");
    public static String _0X80029C84L = decodeString("");
    /**
     * None of these initializers reads another field. Inserting a new code-named field in the
     * middle of this run therefore changes nothing for its neighbours; only its own initializer is
     * added to the sequence.
     */
    public static String _0X80010001L = decodeString("");
    public static String _0X80010002L = decodeString("");
    public static String _0X80010003L = decodeString("");
    public static String _0X80010004L = decodeString("");
    public static String _0X80010005L = decodeString("");
    public static String _0X80010006L = decodeString("");
    public static String _0X80010007L = decodeString("");
    public static String _0X80010008L = decodeString("");
    public static String _0X80010009L = decodeString("");
    public static String _0X8001000AL = decodeString("");
    public static String _0X8001000BL = decodeString("");
    public static String _0X8001000CL = decodeString("");
    public static String _0X8001000DL = decodeString("");
    public static String _0X8001000EL = decodeString("");
    public static String _0X8001000FL = decodeString("");
    public static String _0X80010010L = decodeString("");
    public static String _0X80010011L = decodeString("");
    public static String _0X80010012L = decodeString("");

    public static String _0X80010100L = decodeString("");
    public static String _0X80010101L = decodeString("");
    public static String _0X80010102L = decodeString("");
    public static String _0X80010103L = decodeString("");
    public static String _0X80010104L = decodeString("");
    public static String _0X80010105L = decodeString("");
    public static String _0X80010106L = decodeString("");
    public static String _0X80010107L = decodeString("");
    public static String _0X80010108L = decodeString("");
    public static String _0X80010109L = decodeString("");
    public static String _0X8001010AL = decodeString("");
    public static String _0X8001010BL = decodeString("");
    public static String _0X8001010CL = decodeString("");
    public static String _0X8001010DL = decodeString("");
    public static String _0X8001010EL = decodeString("");
    public static String _0X8001010FL = decodeString("");

    public static String _0X80010110L = decodeString("");
    public static String _0X80010111L = decodeString("");
    public static String _0X80010112L = decodeString("");
    public static String _0X80010113L = decodeString("");
    public static String _0X80010114L = decodeString("");
    public static String _0X80010115L = decodeString("");

/**
 * Error message constants. Each field is a message string obtained through decodeString.
 */
    
    public static String _0X80010116L = decodeString("");
    public static String _0X80010117L = decodeString("");
    public static String _0X80010118L = decodeString("");
    public static String _0X80010119L = decodeString("");
    public static String _0X8001011AL = decodeString("");
    public static String _0X8001011BL = decodeString("");
    public static String _0X8001011CL = decodeString("");
    public static String _0X8001011DL = decodeString("");
    public static String _0X8001FFFFL = decodeString("");
    /**
     * The reflective loop visits these fields in whatever order getDeclaredFields returns, which
     * is not guaranteed. The only outcome of the loop that depends on that order is which text
     * INTERNAL_ERROR_TRANSLATING holds if a later field fails.
     */
    public static String _0X80090001L = decodeString("");
    public static String _0X80090002L = decodeString("");
    public static String _0X80090003L = decodeString("");
    public static String _0X80090004L = decodeString("");
    public static String _0X80090005L = decodeString("");
    public static String _0X80090006L = decodeString("");
    public static String _0X80090007L = decodeString("");
    public static String _0X80090008L = decodeString("");
    public static String _0X80090009L = decodeString("");
    public static String _0X8009000AL = decodeString("");
    public static String _0X8009000BL = decodeString("");
    public static String _0X8009000CL = decodeString("");
    public static String _0X8009000DL = decodeString("");
    public static String _0X8009000EL = decodeString("");
    public static String _0X8009000FL = decodeString("");
    public static String _0X80090010L = decodeString("");
    public static String _0X80090011L = decodeString("");
    public static String _0X80090012L = decodeString("");
    public static String _0X80090013L = decodeString("");
    public static String _0X80090014L = decodeString("");
    public static String _0X80090015L = decodeString("");
    public static String _0X80090016L = decodeString("");
    public static String _0X80090017L = decodeString("");
    public static String _0X80090018L = decodeString("");
    public static String _0X80090019L = decodeString("");
    public static String _0X8009001AL = decodeString("");
    public static String _0X8009001BL = decodeString("");
    public static String _0X8009001CL = decodeString("");
    public static String _0X8009001DL = decodeString("");
    public static String _0X8009001EL = decodeString("");
    public static String _0X8009001FL = decodeString("");
    public static String _0X80090020L = decodeString("");
    public static String _0X80090021L = decodeString("");
    /**
     * Translation cost grows with the number of fields. For each field the static block does one
     * reflective read, and for String fields also one textOf call and one reflective write, all
     * during the first use of the class.
     */
    public static String _0X800B0001L = decodeString("");
    public static String _0X800B0002L = decodeString("");
    public static String _0X800B0003L = decodeString("");
    public static String _0X800B0004L = decodeString("");
    public static String _0X800B0005L = decodeString("");
    public static String _0X800B0006L = decodeString("");
    public static String _0X800B0007L = decodeString("");
    public static String _0X800B0008L = decodeString("");
    public static String _0X800B0009L = decodeString("");
    public static String _0X800B000AL = decodeString("");
    public static String _0X800B000BL = decodeString("");
    public static String _0X800B0100L = decodeString("");
    public static String _0X800B0101L = decodeString("");
    public static String _0X800B0102L = decodeString("");
    public static String _0X800B0103L = decodeString("");
    public static String _0X800B0104L = decodeString("");
    public static String _0X800B0105L = decodeString("");
    public static String _0X800B0106L = decodeString("");
    public static String _0X800B0107L = decodeString("");
    public static String _0X800B0108L = decodeString("");
    public static String _0X800B0109L = decodeString("");
    public static String _0X800B010AL = decodeString("");

    /**
     * Names that differ only by a suffix such as _ERROR, _EXCEPTION or _2 are separate fields with
     * separate keys. ARRAYS_OF_TYPE_NOT_SUPPORTED and ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR below,
     * for example, are translated independently.
     */
    public static String ADVISE_ON_AND_GAVE_EXCEPTION = decodeString("");
    public static String AFTER_OBJECT_NOT_FOUND = decodeString("");
    public static String ALL_LOCAL_PORTS_ARE_IN_USE = decodeString("");
    public static String ARGUMENT_NOT_COM_OBJECT = decodeString("");
    public static String ARGUMENT_NOT_REMOTE_OBJECT = decodeString("");
    public static String ARRAYS_OF_TYPE_NOT_SUPPORTED = decodeString("");

  public static String ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decodeString("");
  public static String ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED = decodeString("");
  public static String ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY = decodeString("");
  public static String ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR = decodeString("");
  public static String ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION = decodeString("");
  public static String ATTEMPT_TO_CONVERT_DISPATCH_TO = decodeString("");
  public static String ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ = decodeString("");
  public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED = decodeString("");
  public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED = decodeString("");
  public static String ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE = decodeString("");
  public static String ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY = decodeString("");
  public static String ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ = decodeString("");
  public static String ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD = decodeString("");
  public static String ATTEMPT_TO_MARK_CONNECTION_HANDLER = decodeString("");
  public static String ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ = decodeString("");
  public static String ATTEMPT_TO_RELEASE_ALL_TWICE = decodeString("");
  public static String ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT = decodeString("");
  public static String ATTEMPT_TO_RELEASE_NON_EXISTENT = decodeString("");
  public static String ATTEMPT_TO_RELEASE_TOO_MANY_TIMES = decodeString("");
  public static String ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ = decodeString("");
  public static String ATTEMPT_TO_SET_NATIVE_MODE = decodeString("");
  public static String ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER = decodeString("");
  public static String ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE = decodeString("");
  public static String ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE = decodeString("");
  public static String BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED = decodeString("");
  public static String BEFORE_OBJECT_NOT_FOUND = decodeString("");
  public static String CALL_METHOD_ON_NONEXISTANT_IPID = decodeString("");
  public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC = decodeString("");
  public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE = decodeString("");
  public static String CANNOT_CONVERT_FROM_COM_VT_TO = decodeString("");
  public static String CANNOT_CREATE_INTERNAL_LOG_FILE = decodeString("");
  public static String CANNOT_CREATE_LOG_FILE = decodeString("");
  public static String CANNOT_CREATE_VARIANT_FOR = decodeString("");
  public static String CANNOT_DISPLAY_THIS_OBJECT = decodeString("");
  public static String CANNOT_FIND_CLASS_TO_BUILD_RETURNED_ARRAY = decodeString("");
  public static String CANNOT_FIND_CONTEXT_FOR_IID = decodeString("");
  public static String CANNOT_FIND_INTERFACE_DESC_FOR_THUNK = decodeString("");
  public static String CANNOT_FIND_OBJECT_PROXY = decodeString("");
  public static String CANNOT_FIND_PROXY = decodeString("");
  public static String CANNOT_FIND_PROXY_EXCEPTION = decodeString("");
  public static String CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS = decodeString("");
  public static String CANNOT_GET_JVM_VERSION_INFO = decodeString("");
  public static String CANNOT_GET_LOCAL_HOST = decodeString("");
  public static String CANNOT_GET_LOCAL_HOST_ADDRESSES = decodeString("");
  public static String CANNOT_HANDLE_COM_TYPE = decodeString("");
  public static String CANNOT_HANDLE_GETTING_VARIANT_ERROR = decodeString("");
  public static String CANNOT_HANDLE_GETTING_VARIANT_EXCEPTION = decodeString("");
  public static String CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS = decodeString("");
  public static String CANNOT_MAP_MEMID_TO_MEMBER = decodeString("");
  public static String CANNOT_READ_OBJREFS = decodeString("");
  public static String CANNOT_READ_OBJREFS_LOG_MESSAGE = decodeString("");
  public static String CANNOT_READ_VT = decodeString("");
  public static String CANNOT_RECEIVE_CALLS = decodeString("");
  public static String CANNOT_SEND_WITH = decodeString("");
  public static String CANNOT_SUBSCRIBE_TO_EVENTS = decodeString("");
  public static String CANNOT_USE_COM_OBJS = decodeString("");
  public static String CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED = decodeString("");
// Static message strings, decoded when the class is loaded.

    public static String CAN_ONLY_CONVERT_SINGLE_ELEMENT_STR_TO_CHARACTER = decodeString("");
    public static String CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO = decodeString("");
    public static String COM_INTERFACE_NOT_SUPPORTED = decodeString("");
    public static String COM_OBJ_REFERENCE_VIA_IID = decodeString("");
    public static String COM_VERSION_NOT_INITIALIZED = decodeString("");
    public static String COM_VERSION_NOT_INITIALIZED_IN_RPC = decodeString("");
    public static String CONFIG_BANNER = decodeString("");
    public static String CONNECTION_LISTENER_REJECTED_CONNECTION = decodeString("");
    public static String CONNECTION_POINT_CONTAINER_NOT_DEFINED = decodeString("");
    public static String COOKIE_NOT_DEFINED = decodeString("");
    public static String CREATE_INSTANCE_FAILED = decodeString("");
    public static String CREATE_INSTANCE_EXCEPTION = decodeString("");
    public static String CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID = decodeString("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND = decodeString("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE = decodeString("");
    public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2 = decodeString("");
    public static String DELIBERATE_EXCEPTION = decodeString("");
    public static String DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE = decodeString("");
    public static String DO_NOT_KNOW_HOW_TO_MARSHAL = decodeString("");
    public static String DOMAIN_USER_PASSWORD_INCORRECT = decodeString("");
    public static String ELEMENT_IN_DATE_ARRAY_IS_NULL = decodeString("");
    public static String ERROR_ACTIVATING = decodeString("");
    public static String ERROR_ATTEMPTING_TO_REM_ADD_REF = decodeString("");
    public static String ERROR_CALLING_INITIALIZE_COM = decodeString("");
    public static String ERROR_CLOSING_ALL_CONNECTIONS = decodeString("");
    public static String ERROR_GETTING_PARAMETERS = decodeString("");
    public static String ERROR_INITIALISING_NATIVE_AUTH_SERVICES = decodeString("");
    public static String ERROR_PERFORMING_INITIAL_COMPLEX_PING = decodeString("");
    public static String ERROR_PERFORMING_SIMPLE_PING = decodeString("");
    public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = decodeString("");
    public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = decodeString("");
    public static String ERROR_RELEASING_ALL_OBJ_REFS = decodeString("");
    public static String ERROR_RELEASING_BATCHED_OBJ_REFS = decodeString("");
    public static String ERROR_USING_INTROSPECTION_ON = decodeString("");
    public static String EXCEPTION_INVOKING_MEMBER = decodeString("");
    public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = decodeString("");
    public static String EXCEPTION_START_OXID_RESOLVER = decodeString("");
    public static String EXPECTED_ACCEPTANCE_BUT_GOT = decodeString("");
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = decodeString("");
    public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = decodeString("");
    public static String EXPECTED_BIND_BUT_GOT = decodeString("");
    public static String EXPECTED_BIND_ACK_BUT_GOT = decodeString("");
    public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = decodeString("");
    public static String EXPECTED_REQUEST_BUT_GOT = decodeString("");
    public static String EXPECTED_RESPONSE_BUT_GOT = decodeString("");
    public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = decodeString("");
    public static String FAILED_TO_CONNECT_TO_HOST = decodeString("");
    public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = decodeString("");
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = decodeString("");
    public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = decodeString("");
    public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = decodeString("");
    public static String FAILED_TO_RELEASE = decodeString("");
    public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = decodeString("");
    public static String FIND_CONNECTION_POINT_FAILED_ON = decodeString("");
    public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = decodeString("");
    public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = decodeString("");

    public static String HOST_NAME_AND_PORT_NUMBER_MISSING = decodeString("");
    public static String HOST_UNRECOGNIZED = decodeString("");
    public static String ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = decodeString("");
    public static String ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = decodeString("");
    public static String ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = decodeString("");
    public static String IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = decodeString("");
    public static String IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = decodeString("");
    public static String IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID = decodeString("");
    public static String IDISPATCH_INVOKE_ERROR_IN_RESPONSE = decodeString("");
    public static String IDISPATCH_INVOKE_FOR_AN_EVENT = decodeString("");
    public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = decodeString("");
    public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = decodeString("");
    public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = decodeString("");
    public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = decodeString("");
    public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = decodeString("");
    public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = decodeString("");
    public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = decodeString("");
    public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = decodeString("");
    public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = decodeString("");
    public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = decodeString("");
    public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = decodeString("");
    public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = decodeString("");
    public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = decodeString("");
    public static String INITIALIZE_FAILED = decodeString("");
    public static String INITIALIZING_AUTH_EXCEPTION = decodeString("");
    public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = decodeString("");
    public static String INTERFACE_DESC_EXCEPTION = decodeString("");
    public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = decodeString("");
    public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = decodeString("");
    public static String INTERFACE_DESC_INTERNAL_ERROR = decodeString("");
    public static String INTERFACE_IS_NULL = decodeString("");
    public static String INTERFACE_NOT_SUPPORTED = decodeString("");
    public static String INTERNAL_ERROR_ON = decodeString("");
    public static String INTERNAL_VERSION = decodeString("");
    public static String INVALID_LICENSE = decodeString("");
    public static String INVALID_NAME = decodeString("");
    public static String INVALID_RESPONSE_TO_NEGOTIATE_REQUEST = decodeString("");
    public static String INVALID_USE_OF_NULL_AUTH = decodeString("");
    /**
     * Short names such as INVOKE and IS are ordinary message fields too. textOf receives exactly
     * INVOKE or IS as the key for them.
     */
    public static String INVOKE = decodeString("");
    public static String INVOKING_METHOD_ON_OBJECT_OF_TYPE = decodeString("");
    public static String IO_EXCEPTION_READING_FROM_SOCKET = decodeString("");
    public static String IS = decodeString("");
    public static String JAVA_CLASS_NOT_SPECIFIED = decodeString("");
    public static String KEY_CANNOT_BE_SPECIFIED = decodeString("");
    public static String LICENSE = decodeString("");
    public static String LOG_IMMEDIATELY_INVALID_LOG_LEVEL = decodeString("");
    public static String MARSHALLER_CANNOT_GET_FIELD = decodeString("");
    public static String MARSHALLER_CANNOT_SET_FIELD = decodeString("");
    public static String MARSHALLER_CANNOT_SET_VALUE = decodeString("");
    public static String METHOD_CANNOT_USE_IN_DCOM_MODE = decodeString("");
    public static String MISMATCH_GETTING_VT = decodeString("");
    public static String MISMATCH_GETTING_VT_VARIANT = decodeString("");
    public static String MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED = decodeString("");
    public static String NATIVE_OBJECT_REF_VIA_IID = decodeString("");
    public static String NBT_SESSION_REQUEST_FAILED = decodeString("");
// Public static message strings, each obtained through decodeString.

    public static String NEGOTIATE_REQUEST_FAILED = decodeString("");
    public static String NO_AUTHENTICATION = decodeString("");
    public static String NON_DISPATCH_METHOD_INVOKED = decodeString("");
    public static String NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER = decodeString("");
    public static String NO_PPCP_IN_RESPONSE = decodeString("");
    public static String NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS = decodeString("");
    public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT = decodeString("");
    public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT = decodeString("");
    public static String NO_QI_RESULT = decodeString("");
    public static String NO_QI_RESULTS_IN_RESPONSE = decodeString("");
    public static String NO_SUCH_METHOD = decodeString("");
    public static String NO_SUCH_PROPERTY = decodeString("");
    public static String NOT_ENOUGH_DATA_IN_PDU = decodeString("");
    public static String OBJECT_EXPORTER_IPID_IS = decodeString("");
    public static String OBJECT_IS_NOT_REMOTE_OBJECT = decodeString("");
    public static String OBJECT_NOT_FOUND = decodeString("");
    public static String OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT = decodeString("");
    public static String OBJ_REF_MEOW_NOT_FOUND = decodeString("");
    public static String OBJREF_SIG_NOT_FOUND = decodeString("");
    public static String PARAMETER_IS_NULL = decodeString("");
    public static String PARAMETER_MUST_BE_ONE_ELEMENT_ARRAY = decodeString("");
    public static String PARAMETER_MUST_BE_SINGLE_ELEMENT_ARRAY = decodeString("");
    public static String PARAMETER_NOT_A_NUMBER = decodeString("");
    public static String PARAMETER_SHOULD_NOT_BE_NULL = decodeString("");
    public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED = decodeString("");
    public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED_WITH_VT = decodeString("");
    public static String PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER = decodeString("");
    public static String PDU_HEADER_LARGER_THAN_BODY = decodeString("");
    public static String PING_CHECKER_HAS_DIED = decodeString("");
    public static String PRODUCT_NAME = decodeString("");
    public static String PRODUCT_VERSION_IS = decodeString("");
    public static String PROXY_NOT_FOUND_OR_NOT_CREATED = decodeString("");
    public static String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID = decodeString("");
    public static String RECEIVED_A_REQUEST_WITH_NO_IPID = decodeString("");
    public static String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD = decodeString("");
    public static String RECEIVED_ON = decodeString("");
    public static String REDUCED_LOGGING = decodeString("");
    public static String RELEASER_GOT_EXCEPTION = decodeString("");
    public static String REM_OBJECT_EXPORTER_TO_STRING = decodeString("");
    public static String REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER = decodeString("");
    public static String REM_OXID_RESOLVER_TO_STRING = decodeString("");
    public static String REQUEST_HANDLER_THREAD_CREATED_FOR_CID = decodeString("");
    public static String REQUEST_RECEIVED_FOR_UNKNOWN_OXID = decodeString("");
    public static String REQUEST_RECEIVED_ON_UNKNOWN_SET = decodeString("");
    public static String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT = decodeString("");
    public static String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID = decodeString("");
    public static String RESPONSE_LENGTH_WAS_NOT_ONE = decodeString("");
    public static String RESPONSE_STATUS_NOT_OK = decodeString("");
    public static String RPC_BIND_ERROR = decodeString("");
    public static String RPC_BIND_PROTOCOL_ERROR = decodeString("");
    public static String RPC_CONNECTION_HANDLER_SEND_FAILED = decodeString("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = decodeString("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = decodeString("");
    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = decodeString("");
    public static String RPC_EXPECTED_BIND_BUT_GOT = decodeString("");
    public static String RPC_FAULT_RECEIVED = decodeString("");


  /**
   * Two fields with the same name in one class will not compile, so each key in this class is
   * unique. The loop visits each field once, so textOf is called at most once per key during
   * loading.
   */
  public static String RPC_PROTOCOL_ERROR = decodeString("");
  public static String SANITY_CHECK_ON_AUTH_TYPE_FAILED = decodeString("");
  public static String SECURITY_EXCEPTION_OPENING_SOCKET = decodeString("");
  public static String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = decodeString("");
  public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decodeString("");
  public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = decodeString("");
  public static String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = decodeString("");
  public static String STRUCTURE_NULL_ON_SECOND_PASS = decodeString("");
  public static String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = decodeString("");
  public static String TERMINATING_WITH_EXCEPTION = decodeString("");
  public static String THREW_NULL_POINTER_EXCEPTION = decodeString("");
  public static String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = decodeString("");
  public static String TKIND_NOT_SUPPORTED = decodeString("");
  public static String TOO_MANY_DIMENSIONS = decodeString("");
  public static String TOO_MANY_SECURITY_BINDINGS = decodeString("");
  public static String TOO_MANY_STRING_BINDINGS = decodeString("");
  public static String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = decodeString("");
  public static String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = decodeString("");
  public static String UNABLE_TO_CREATE_LOG_FILE = decodeString("");
  public static String UNABLE_TO_ESTABLISH_PURE_AUTH = decodeString("");
  public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION = decodeString("");
  public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = decodeString("");
  public static String UNABLE_TO_RECEIVE_CALLS = decodeString("");
  public static String UNADVISE_ON_AND_GAVE_ERROR = decodeString("");
  public static String UNCLAIMED_POINTER_IDS = decodeString("");
  public static String UNEXPECTED = decodeString("");
  public static String UNEXPECTED_ERROR_AT_STAGE = decodeString("");
  public static String UNEXPECTED_ERROR_INVOKING = decodeString("");
  public static String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = decodeString("");
  public static String UNEXPECTED_INVOKING = decodeString("");
  public static String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = decodeString("");
  public static String UNEXPECTED_USING = decodeString("");
  public static String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = decodeString("");
  public static String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = decodeString("");
  public static String UNIMPLEMENTED = decodeString("");
  public static String UNIMPLEMENTED_INVOCATION = decodeString("");
  public static String UNKNOWN_ALIGNMENT_FOR = decodeString("");
  public static String UNKNOWN_COM_INTERFACE = decodeString("");
  public static String UNKNOWN_STRUCT_CLASS = decodeString("");
  public static String UNKNOWN_STRUCT_UUID = decodeString("");
  public static String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = decodeString("");
  public static String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = decodeString("");
  public static String VARIANT_NOT_SUPPORTED = decodeString("");
  public static String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = decodeString("");
  public static String WRAPPER_AROUND = decodeString("");
  /**
   * The last String field before the translator. Any new message field must be declared above the
   * translator field and the static block. A field declared below them would still be null when
   * the block runs, so the instanceof check would skip it, and its later decoded value would not
   * receive translated text.
   */
  public static String EXECUTOR_UNEXPECTED_ERROR = decodeString("");

  /**
   * Like cachedClass, this field and translatorImplClass below start as null. The translation loop
   * passes over them because it acts only on String values.
   */
  static Class resourceClass;

  static Class translatorImplClass;

  /**
   * Looked up once, after every message field above has been initialized and before the static
   * block reads it. Moving this declaration below the block would leave it null when the check
   * runs, and translation would be skipped. A null result from Manager.get means no provider. A
   * result of another type fails the cast with ClassCastException during class initialization. The
   * loop also sees this field, but skips it because it is not a String.
   */
  private static Translate translator = (Translate)Manager.get(ErrorMessages.class, Translate.class);

  static {
    // translator is null when Manager.get returned no provider. In that case the whole block is
    // skipped, and the fields keep the values their initializers gave them, including the two
    // version fields at the top.
    if (translator != null) {
      // One try covers the whole loop, so the first failing field stops translation of the rest.
      // Because the catch rethrows, class initialization then fails. The first user of
      // ErrorMessages gets ExceptionInInitializerError, and later uses get NoClassDefFoundError.
      try {
        /*
        * Get all declared (public, private or protected) fields
        * of that class (by Reflection)
        */
        Field[] fields = ErrorMessages.class.getDeclaredFields();

        /*
        * Loop through all of the declared (non inherited) fields of
        * that class and replace each message with its translation.
        */
        for (int i = 0; i < fields.length; i++) {
          // The plain field name, without class or package, is the key given to textOf, for
          // example NO_LICENSE or _0X80004005L.
          String name = fields[i].getName();
          // get(null) reads a static field's value. On an instance field it would throw
          // NullPointerException, which the catch below would turn into a class-initialization
          // failure. The private translator field can be read here because the reflective access
          // comes from this same class.
          Object obj = fields[i].get(null);
          // Filters out the Class fields, the translator field and any String field that is still
          // null. The current value is passed along, so textOf receives both the key and the text
          // this class would otherwise show.
          if (obj instanceof String) {
            // Writes the translator's result back into the same field, whatever it is. If textOf
            // returns null, null is stored, and passing that field as the pattern to a translate
            // helper would throw NullPointerException from MessageFormat.
            fields[i].set(null, translator.textOf(name, (String)obj));
          }
        }
      }
      catch (Exception e) {
        // Any failure, whether from reflection or from the provider, is rethrown unchecked. The
        // caught exception is appended through its toString, so an IllegalAccessException, for
        // instance, yields this prefix followed by that exception's class name and detail. Thrown
        // from a static initializer, it reaches the first user of the class wrapped in
        // ExceptionInInitializerError.
        throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e);
      }
    }
  }

  /**
   * Formats a pattern with one argument in slot {0}. parameter is statically an Object, so the
   * varargs call wraps it in a one-element array even if it is an array itself. Slots {1} and
   * above therefore stay in the output as literal text such as {1}. A null parameter fills {0}
   * with the word null. Example: "Cannot find {0}" with "Foo" gives "Cannot find Foo".
   */
  public static String translate(String message, Object parameter) {
    // The try covers a malformed or null pattern and arguments that cannot be formatted. Examples
    // are a parameter whose toString throws, or a typed slot like {0,number} given a non-number,
    // which MessageFormat reports as IllegalArgumentException.
    try {
      return (MessageFormat.format(message, parameter));
    }
    catch (Exception e) {
      // Retry with an empty string in place of the parameter
      String dummyString = new String("");
      // The retry helps only when the trouble was the parameter itself. For "Value: {0}" and a
      // parameter whose toString throws, this second call yields "Value: ". If the pattern is
      // malformed or null, or a slot demands a number or date, an empty string fails the same way,
      // and this second exception propagates to the caller.
      return (MessageFormat.format(message, dummyString));
    }
  }

  public static String translate(String message, boolean parameter) {
    // Boxes the flag so MessageFormat can fill {0}, and a plain slot prints true or false: "Flag:
    // {0}" with false gives "Flag: false". Unlike the Object overload there is no retry, so
    // pattern errors reach the caller directly.
    return (MessageFormat.format(message, new Boolean(parameter)));
  }

  public static String translate(String message, int parameter) {
    // The int is boxed to Integer. In a plain {0} slot, MessageFormat formats numbers with the
    // default locale's number format, so 12345 prints as 12,345 under an English locale. A slot
    // written {0,number,#} prints 12345 without grouping.
    return (MessageFormat.format(message, new Integer(parameter)));
  }

  public static String translate(String message, int parameter1, int parameter2) {
    // Fills {0} and {1} with the two ints in order, each formatted as in the single-int overload.
    // Slots are chosen by index, not by where they sit in the text, so "{1} of {0}" with 3 and 10
    // gives "10 of 3".
    return (MessageFormat.format(message, new Integer(parameter1), new Integer(parameter2)));
  }

  public static String translate(String message, Object parameter1, Object parameter2) {
    // The two-object form has no fallback: unlike the single-Object overload, formatting errors
    // propagate to the caller. A null argument prints as null.
    return MessageFormat.format(message, parameter1, parameter2);
  }

  public static String translate(String message, Object[] parameters) {
    // The array itself becomes the varargs array, so element i fills slot {i}. A slot with no
    // matching element stays as written: "{0} of {1}" with a one-element array holding "a" gives
    // "a of {1}". A null array leaves every slot as literal text.
    return MessageFormat.format(message, parameters);
  }

  /**
   * Resolves a class by its fully qualified name through Class.forName. That call initializes the
   * class and uses the class loader that loaded ErrorMessages. Callers do not have to handle a
   * checked exception, because a missing class surfaces as an Error carrying only the original
   * message text.
   */
  static Class classForName(String name) {
    try {
      // Only ClassNotFoundException is caught. A LinkageError or ExceptionInInitializerError from
      // loading or initializing the named class reaches the caller unchanged.
      return (Class.forName(name));
    }
    catch (ClassNotFoundException ex) {
      // NoClassDefFoundError is an Error, not an Exception, so catch (Exception) handlers such as
      // the one in translate(String, Object) do not intercept it.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Applies a position-dependent XOR to the characters of its argument. XOR with the same key
   * undoes itself, so applying this method twice to any string returns the original. The same
   * method therefore also produces the literal that yields a given text. It reads no static state,
   * which is why field initializers far above can call it before the class has finished loading.
   */
  private static String decodeString(String source) {
    // toCharArray returns a fresh copy, so changing s in place leaves the argument string
    // untouched. A null source would throw NullPointerException here; none of the initializers
    // above pass null.
    char[] s = source.toCharArray();
    int slen = s.length;

    for (int i=0; i<slen; i++) {
      int key;
      // The key repeats with period five: index i uses the case chosen by i % 5. Indexes 0, 5 and
      // 10 share one key, and index 7 uses the case 2 key. Keeping the keys as switch literals
      // matters here. A static array declared below the message fields would still be null when
      // their initializers called this method.
      switch (i % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 121;
          break;
        case 3:
          key = 105;
          break;
        default:
          key = 43;
          break;
      }
      // s[i] ^ key promotes both operands to int, and the cast back to char keeps the low 16 bits.
      // Every key is below 128, so only the low seven bits of a character change, and characters
      // outside the ASCII range keep their upper bits.
      s[i] = (char) (s[i] ^ key);
    }
    // Builds a new String from the modified copy. Each character maps to exactly one character, so
    // the result has the same length as the source.
    return new String(s);
  }
}
