package com.lantelio.jintegra;

// Holds a run of static string fields whose values come from decodeString,
// which is declared elsewhere in this class:
// private static String decodeString(String s)
class ErrorMessages {

	static Class resourceClass;
	
	public static String errorMessage1356 	= decodeString("");
	public static String errorMessage1357 	= decodeString("");
	public static String errorMessage1358 	= decodeString("");
	public static String errorMessage1359	= decodeString("");
 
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
	
	
}
