package com.lantelio.jintegra;

class ErrorMessages {

        static Class resourceClass = null;
	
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


	}
