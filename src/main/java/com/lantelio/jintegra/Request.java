package com.lantelio.jintegra;

import java.io.IOException;

class Request extends Rpc
            {
 public UnmarshalReader reader;

 public int opNum;

 public String methodName;

 public Param[] paramTypes;

 public Object[] paramValues;

 byte[] rawData;

 String getName()
  {
  return methodName;
  }

 UnmarshalReader getReader()
  {
  return reader;
  }

 Request(int opNum, byte[] rawData, String methodName,
  Uuid objectUuid)
  {
  super.setObjectUuid(objectUuid);
  this.opNum = opNum;
  this.rawData = rawData;
  this.methodName = methodName;
  }

 Request(String methodName, int opNum,
  Param[] paramTypes, Object[] paramValues)
  {
  
  this.opNum = opNum;
  this.methodName = methodName;
  this.paramTypes = paramTypes;
  this.paramValues = paramValues;
   if ((paramTypes == null) || (paramTypes.length <= 0)) return;

   if ((paramValues == null)  || (paramValues.length != paramTypes.length)) return;

  
   // array and by-reference parameters need a holder even when no value was given
   for (int i = 0; i < paramTypes.length; i++)
    {
     if (paramTypes[i].isArray() || paramTypes[i].isByRef())
      if (paramValues[i] == null)
       paramValues[i] = new Object[] { null };
    }

  }

 void writeBody(MarshalWriter writer)
            throws IOException
  {
  writer.writeBytes(rawData, 0, rawData.length, null);
  }

 void readBody(UnmarshalReader reader)
            throws IOException
  {
  reader.readLabel
  (
  methodName +
  decodeString2("")
  );

  readResponse(reader);

  this.reader = reader;
  }

 int getOpnum()
  {
  return opNum;
  }
  
  private static final String decodeString2(String encoded)
   {
   char[] chars = encoded.toCharArray();
   int length = chars.length;
   for (int i = 0; i < length; i++)
    {
    chars[i] = ((char)(chars[i] ^ "\016\177-3?".charAt(i % 5)));
    }
   return new String(chars);
   }

  }
