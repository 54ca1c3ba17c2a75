/*
 * Encodes and decodes the arguments and results of a described COM member call to and from a byte
 * channel, driven by the member's parameter descriptors. A caller builds a request with
 * buildRequest, after setVersion and setCausalityId, and later fills its out-holders with
 * readResults. The other direction reads arguments with readArgs and answers with writeArgs. Every
 * value goes through two passes selected by the shared describing flag: the first pass handles the
 * inline part and emits or queues pointer IDs, and the second handles the data those pointers
 * refer to. Reading treats pointerIds as a first-in, first-out queue, so both passes must visit
 * fields and elements in the same order.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public class Marshaller
{
  /**
   * Member descriptor whose params drive every loop below; readArgs leaves the last entry out of
   * the argument array.
   */
  MemberDesc desc;
  Uuid causalityId;
  /**
   * Indexed like desc.params. Out parameters are held as one-element arrays whose element 0
   * carries the value.
   */
  Object[] args;
  /**
   * Written into the request header by buildRequest, which refuses to run while majorVersion is
   * still 0.
   */
  int majorVersion = 0, minorVersion = 0;
  static volatile int counter;
  /**
   * Source for every read; readArgs and readResults replace it with the channel they are given.
   */
  UnmarshalReader channel;
  // true on the first pass (inline data), false on the second pass (data behind pointers)
  boolean describing;
  /**
   * Pointer IDs read during a first pass, kept in encounter order and taken from the front during
   * the second pass; an ID of 0 there means null.
   */
  Vector pointerIds = new Vector();

  /**
   * Looks up the member descriptor by interface ID and member number; the args array is kept as
   * given.
   */
  Marshaller(Uuid iid, int memberId, Object[] args) throws IOException,
      AutomationException
  {
    this.desc = InterfaceDesc.getMemberDesc(iid, memberId);
    Log.log(Log.LEVEL_DEBUG, unscramble("") + this.desc);

    this.args = args;
  }

  Marshaller(MemberDesc memberDesc) throws IOException, AutomationException
  {
    this.desc = memberDesc;

    Log.log(Log.LEVEL_DEBUG, unscramble("") + this.desc);
  }

  void setCausalityId(Uuid causalityId)
  {
    this.causalityId = causalityId;
  }

  String getName()
  {
    return this.desc.name;
  }

  void setVersion(int majorVersion, int minorVersion)
  {
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
  }

  /**
   * Sets only the channel; desc is not assigned by this constructor.
   */
  Marshaller(UnmarshalReader channel)
  {
    this.channel = channel;
  }

  /**
   * Builds the argument array from the channel, one element shorter than the parameter list, and
   * first copies over any earlier args by index.
   */
  Object[] readArgs(UnmarshalReader channel) throws IOException
  {
    Object[] oldArgs = this.args;

    this.args = new Object[this.desc.params.length - 1];

    if (oldArgs != null)
    {
      for (int i = 0; (i < oldArgs.length) && (i < this.args.length); i++)
      {
        this.args[i] = oldArgs[i];
      }
    }
    this.channel = channel;

    // Holder arrays need the Java component type, so the reflected method's parameter types take
    // precedence over the descriptor's when a method is known.
    Class[] argTypes = this.desc.paramTypes;
    if (this.desc.method != null)
    {
      argTypes = this.desc.method.getParameterTypes();
    }
    for (int i = 0; i < this.args.length; i++)
    {
      // A parameter that is not inbound has nothing on the wire; it gets an empty one-element
      // holder of its component type for the callee to fill.
      if (!this.desc.params[i].isIn())
      {
        this.args[i] = Array.newInstance(argTypes[i].getComponentType(), 1);
        continue;
      }
      Object arg = readParam(this.desc.name, this.desc.params[i]);

      Log.log(Log.LEVEL_DEBUG, unscramble("") + i + unscramble("")
          + this.desc.params[i].name + unscramble("") + arg);

      // Hidden parameters are still read so the stream stays in step, but are not stored. In/out
      // parameters are wrapped in a one-element holder, and plain in parameters are stored
      // directly.
      if (!this.desc.params[i].isHidden())
      {
        if (this.desc.params[i].isOut())
        {
          this.args[i] = Array.newInstance(argTypes[i].getComponentType(), 1);
          Array.set(this.args[i], 0, arg);
        }
        else
        {
          this.args[i] = arg;
        }
      }
    }
    // Every pointer ID queued on a first pass must have been consumed by its second pass;
    // leftovers mean the reads and the descriptor disagree.
    if (!this.pointerIds.isEmpty())
    {
      throw new RuntimeException(ErrorMessages.UNCLAIMED_POINTER_IDS);
    }

    return this.args;
  }

  /**
   * Writes the reply: the current holder value of each out argument in descriptor order, then the
   * return value.
   */
  void writeArgs(MarshalWriter channel, Object returnValue)
      throws IOException
  {
    channel.reserve(8);
    for (int i = 0; i < this.args.length; i++)
    {
      if (this.desc.params[i].isOut())
      {
        Log.log(
            Log.LEVEL_DEBUG,
            unscramble("") + i + unscramble("")
                + this.desc.params[i].name + unscramble("")
                + Array.get(this.args[i], 0));

        writeParam(this.desc.name, this.desc.params[i], this.args[i],
                   channel);
      }
    }
    // The return value is written only when the last descriptor entry is flagged retval and its vt
    // is not 24. It is wrapped in a one-element array, the same holder shape the out arguments
    // use.
    int last = this.desc.params.length - 1;
    if ((last >= 0) && (this.desc.params[last].isRetval())
        && (this.desc.params[last].vt != 24))
    {
      Log.log(Log.LEVEL_DEBUG, unscramble("") + returnValue);
      writeParam(this.desc.name, this.desc.params[last],
                 new Object[] {returnValue}, channel);
    }
  }

  /**
   * Produces the request stream: a header section with the version pair, zeroed fields and the
   * causality UUID, followed by every inbound parameter in descriptor order.
   */
  MarshalWriter buildRequest() throws IOException
  {
    MarshalWriter channel = new MarshalWriter(true, null);
    // setVersion must have been called; a major version of 0 is treated as unset.
    if (this.majorVersion == 0)
    {
      throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED);
    }

    channel.reserve(40);

    channel.setFlag(true);

    channel.beginSection(this.desc.name + unscramble(""));

    channel.beginSection(unscramble(""));

    channel.beginSection(unscramble(""));

    channel.writeUnsignedShort(this.majorVersion, unscramble(""),
                 unscramble(""));

    channel.writeUnsignedShort(this.minorVersion, unscramble(""),
                 unscramble(""));

    channel.endSection();

    channel.writeUnsignedInt(0L, unscramble(""), unscramble(""));

    channel.writeUnsignedInt(0L, unscramble(""), unscramble(""));

    // Uses whatever setCausalityId stored; this method does not check it.
    channel.writeUuid(this.causalityId, unscramble(""));

    channel.writeUnsignedInt(0L, unscramble(""), unscramble(""));

    channel.endSection();

    // Walks every descriptor entry, including the last, and indexes args at the same position.
    for (int i = 0; i < this.desc.params.length; i++)
    {
      if (this.desc.params[i].isIn())
      {
        writeParam(this.desc.name, this.desc.params[i],
                   this.args[i], channel);
      }
    }
    return channel;
  }

  /** Write a COM-style parameter to a channel */
  private void writeParam(String methodName, Param param, Object arg,
      MarshalWriter channel) throws IOException
  {
    Log.log(Log.LEVEL_DEBUG, unscramble("") + param.name);

    // Each call starts in the first pass. The flag is cleared between the passes below, so this
    // parameter's inline data is followed directly by the data its pointers refer to.
    this.describing = true;

    // Clears bit 0x4000 so the switch tables see the base type code; param.vt itself is left
    // unchanged.
    int vt = param.vt & 0xFFFFBFFF;

    // Out parameters arrive as one-element holders, so the value to write is element 0.
    if (param.isOut())
    {
      Log.log(Log.LEVEL_DEBUG, unscramble("") + param.name);

      arg = Array.get(arg, 0);
    }

    // An array without fixed dimensions is handed to Variant with bit 0x2000 set, and Variant
    // writes the whole array in one call, so describing is not toggled on this path.
    if ((param.isArray()) && (param.fixedArrayDimensions == null))
    {
      new Variant(param.name, vt | 0x2000, arg)
          .writeArray(channel, param.name);

      return;
    }

    // Fixed arrays use only the first dimension. After aligning to the element type, every
    // element's inline data is written, then every element's pointed-to data.
    if (param.isArray())
    {
      channel.align(alignmentOf(param));

      for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
      {
        writeValue(param, Array.get(arg, i), methodName
            + unscramble("") + param.name
            + "" + i + "", channel);
      }
      this.describing = false;

      for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
      {
        writeValue(param, Array.get(arg, i), methodName
            + unscramble("") + param.name
            + "" + i + "", channel);
      }
      return;
    }

    // The length comes from the size parameter's argument, unwrapped from its holder when that
    // parameter is out. For example, a size argument of 3 writes 3, 0, 3 and then three elements
    // in each pass.
    if (param.arraySizeParamIndex != -1)
    {
      int length;

      if (this.desc.params[param.arraySizeParamIndex].isOut())
      {
        length = ((Number)Array.get(this.args[param.arraySizeParamIndex], 0))
            .intValue();
      }
      else
      {
        length = ((Number)this.args[param.arraySizeParamIndex]).intValue();
      }

      channel.writeUnsignedInt(length, unscramble(""), unscramble(""));

      channel.writeUnsignedInt(0L, unscramble(""), unscramble(""));

      channel.writeUnsignedInt(length, unscramble(""), unscramble(""));

      // A length of 1 with a non-array argument treats that single value as the only element
      // instead of indexing into it.
      if ((length == 1)
          && (!arg.getClass().isArray()))
      {
        writeValue(param, arg, methodName
            + unscramble("") + param.name, channel);

        this.describing = false;
        writeValue(param, arg, methodName
            + unscramble("") + param.name, channel);

        return;
      }
      for (int i = 0; i < length; i++)
      {
        writeValue(param, Array.get(arg, i), methodName
            + unscramble("") + param.name
            + "" + i + "", channel);
      }
      this.describing = false;

      for (int i = 0; i < length; i++)
      {
        writeValue(param, Array.get(arg, i), methodName
            + unscramble("") + param.name
            + "" + i + "", channel);
      }
      return;
    }

    // A scalar is written twice with the same value: first for its inline slot, then for anything
    // it points to.
    writeValue(param, arg,
               methodName + unscramble("") + param.name, channel);

    this.describing = false;
    writeValue(param, arg,
               methodName + unscramble("") + param.name, channel);
  }

  /** Read a COM-style parameter from a channel */
  private Object readParam(String methodName, Param param) throws IOException
  {
    // Mirrors writeParam. For scalars the first-pass result is fed into the second pass, so inline
    // types come through unchanged and pointer types are filled in.
    this.describing = true;

    int vt = param.vt & 0xFFFFBFFF;

    if (param.isArray())
    {
      if (param.fixedArrayDimensions == null)
      {
        // A dynamic array starts with a pointer. A value of 0 yields null without reading further;
        // otherwise Variant reads the array using the unmasked vt.
        int p = this.channel.readInt(param.name + unscramble(""),
                     unscramble(""));

        Log.log(Log.LEVEL_DEBUG, unscramble("") + p + unscramble("")
            + param.name);

        if (p == 0)
        {
          return null;
        }
        return new Variant(param.name).readArray(this.channel, param.vt);
      }

      // Only one fixed dimension is supported. The result array takes its element type from the
      // declared type of param.field.
      if (param.fixedArrayDimensions.length != 1)
      {
        throw new RuntimeException(
            ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
      }
      Object arg = Array.newInstance(
                                     param.field.getType().getComponentType(),
                                     param.fixedArrayDimensions[0]);

      this.channel.align(alignmentOf(param));
      for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
      {
        // A null first-pass value, such as a pointer slot, leaves the array's default element in
        // place. The second pass then reads each element again, starting from its first-pass
        // value.
        Object value = readValue(param, null, param.name + ""
            + i + "");

        if (value != null)
        {
          Array.set(arg, i, value);
        }
      }
      this.describing = false;

      for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
      {
        Object value = Array.get(arg, i);
        value = readValue(param, value, param.name + ""
            + i + "");

        if (value != null)
        {
          Array.set(arg, i, value);
        }
      }

      return arg;
    }
    if (param.arraySizeParamIndex != -1)
    {
      // The first two counts are skipped and only the third sets how many elements follow.
      // checkedLength rejects values above Integer.MAX_VALUE, so a count of 2147483648 raises
      // IOException rather than turning negative.
      this.channel.readUnsignedInt(unscramble(""), unscramble(""));

      this.channel.readUnsignedInt(unscramble(""), unscramble(""));

      long len = this.channel.readUnsignedInt(unscramble(""), unscramble(""));
      int count = checkedLength(len);

      this.describing = true;

      // Values are gathered before the array can be created, then copied into an array of
      // param.assocClass. The second pass replaces each slot with its finished value.
      Vector values = new Vector();
      for (int i = 0; i < count; i++)
      {
        values.addElement(readValue(param, null, param.name + ""
            + i + ""));
      }
      Object arg = Array.newInstance(param.assocClass, count);
      for (int i = 0; i < count; i++)
      {
        Array.set(arg, i, values.elementAt(i));
      }
      this.describing = false;

      for (int i = 0; i < count; i++)
      {
        Array.set(arg, i, readValue(param, Array.get(arg, i),
                                    param.name + "" + i + ""));
      }

      return arg;
    }

    Object arg = readValue(param, null, param.name);
    this.describing = false;
    arg = readValue(param, arg, param.name);

    return arg;
  }

  /**
   * Writes one value for the current pass. The first pass writes the inline form, or a pointer ID
   * where the value lives elsewhere. The second pass writes only data behind pointers and returns
   * without output for types finished inline.
   */
  private void writeValue(Param param, Object arg, String name,
      MarshalWriter channel) throws IOException
  {
    int vt = param.vt & 0xFFFFBFFF;
    Uuid assocUuid = param.assocUuid;

    if (this.describing)
    {
      // Numeric codes need a Number: a Character becomes its code as a short (A gives 65), and
      // anything else, null included, becomes 0.
      Number number = null;
      if ((arg instanceof Number))
      {
        number = (Number)arg;
      }
      else if ((arg instanceof Character))
      {
        number = new Short((short)((Character)arg).charValue());
      }
      else
      {
        number = new Long(0L);
      }

      switch (vt)
      {
        case 2:
        case 18:
          channel.writeShort(number.shortValue(), name, unscramble(""));
          return;
        case 3:
        case 19:
        case 22:
        case 23:
        case 24:
          channel.writeInt(number.intValue(), name, unscramble(""));
          return;
        case 4:
          channel.writeFloat(number.floatValue(), name, unscramble(""));
          return;
        case 5:
          channel.writeDouble(number.doubleValue(), name, unscramble(""));
          return;
        case 6:
        case 20:
        case 21:
          channel.writeLong(number.longValue(), name, unscramble(""));
          return;
        case 7:
          // The argument is cast to Date, so a value of another type fails here.
          channel.writeDate((Date)arg, name);
          return;
        case 8:
          // vt 8 and 12 only take a pointer slot in this pass; their content follows in the second
          // pass.
          channel.align(4);
          channel.writeChars(unscramble(""), unscramble(""));
          channel.writeUnsignedInt(channel.nextPointerId(), unscramble(""), unscramble(""));
          return;
        case 10:
        case 25:
          channel.writeUnsignedInt(number.longValue(), name, unscramble(""));
          return;
        case 11:
          // true is written as -1, and false or null as 0.
          if (arg != null)
          {
            channel.writeShort(((Boolean)arg).booleanValue() ? -1 : 0, name,
                         unscramble(""));
            return;
          }
          channel.writeShort(0, name, unscramble(""));
          return;
        case 9:
        case 13:
          // A null reference writes ID 0, which the reader turns into null without expecting an
          // object reference on its second pass.
          channel.align(4);
          channel.writeUnsignedInt(arg == null ? 0L : channel.nextPointerId(),
                       unscramble(""), unscramble(""));
          return;
        case 12:
          channel.align(4);
          channel.writeChars(unscramble(""), unscramble(""));
          channel.writeUnsignedInt(channel.nextPointerId(), unscramble(""), unscramble(""));
          return;
        case 14:
          channel.writeDecimal((BigDecimal)arg, name);
          return;
        case 16:
        case 17:
          channel.writeByte(number.byteValue(), name, unscramble(""));
          return;
        // Written inline as length, 0, length and then the characters, with null treated as an
        // empty string.
        case 30:
        {
          String s = (String)arg;
          if (s == null)
          {
            s = "";
          }
          if ((s.length() == 0)
              || (s.charAt(s.length() - 1) != '\0'))
          {
            s = s + "";
          }
          channel.writeUnsignedInt(s.length(), unscramble(""),
                       unscramble(""));

          channel.writeUnsignedInt(0L, unscramble(""), unscramble(""));

          channel.writeUnsignedInt(s.length(), unscramble(""),
                       unscramble(""));

          channel.writeChars(s, name);
          return;
        }
        case 31:
        {
          // Unlike vt 30, a null argument here writes nothing at all.
          if (arg == null)
          {
            return;
          }
          String s = (String)arg;
          if (s == null)
          {
            s = "";
          }
          if ((s.length() == 0)
              || (s.charAt(s.length() - 1) != '\0'))
          {
            s = s + "";
          }
          channel.writeUnsignedInt(s.length(), unscramble(""),
                       unscramble(""));

          channel.writeUnsignedInt(0L, unscramble(""), unscramble(""));

          channel.writeUnsignedInt(s.length(), unscramble(""),
                       unscramble(""));

          channel.writeWideChars(s, name);
          return;
        }
        case 36:
          writeStruct(arg, channel);
          return;
        case 29:
          // assocKind 1 is written as an inline struct; any other kind becomes a pointer ID, 0 for
          // null.
          if (param.assocKind == 1)
          {
            writeStruct(arg, channel);
            return;
          }
          channel.align(4);
          channel.writeUnsignedInt(arg == null ? 0L : channel.nextPointerId(),
                       unscramble(""), unscramble(""));
          return;
        default:
          // Unrecognised codes abort the write, naming the value and the masked vt.
          throw new RuntimeException(
              ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
      }
    }

    // Second pass: only types that left a pointer slot in the first pass produce output here.
    switch (vt)
    {
      case 8:
        channel.writeBstr((String)arg, name);
        return;
      case 9:
        if (arg != null)
        {
          // A non-null reference is marshalled as an object reference under assocUuid, or under
          // the IDispatch IID when none is given. Null writes nothing because the first pass
          // already wrote ID 0.
          Uuid iid = assocUuid == null ? ComClassInfo.IID_IDISPATCH
                                           : assocUuid;

          LicenseRegistry.toObjRef(arg, iid, null).marshal(channel, iid, false);
        }
        return;
      case 12:
      {
        Variant newVar;
        // A Variant already holding vt 10 with this scode is re-sent as the same vt 10 value, and
        // so is null. Anything else is wrapped as vt 12. Both cases align to 8 before writing.
        if ((arg instanceof Variant))
        {
          Variant srcVar = (Variant)arg;
          if ((srcVar.vt == 10)
              && (srcVar.scode == 2147614724L))
          {
            newVar = new Variant(name, 10, 2147614724L);
          }
          else
          {
            newVar = new Variant(name, 12, arg);
          }
          channel.align(8);
          newVar.write(channel);
          return;
        }
        if (arg == null)
        {
          newVar = new Variant(name, 10, 2147614724L);
        }
        else
        {
          newVar = new Variant(name, 12, arg);
        }

        channel.align(8);
        newVar.write(channel);
        return;
      }
      case 13:
        if (arg != null)
        {
          // Same as vt 9, with the IUnknown IID as the default.
          Uuid iid = assocUuid == null ? ComClassInfo.IID_IUNKNOWN
                                           : assocUuid;

          LicenseRegistry.toObjRef(arg, iid, null).marshal(channel, iid, false);
        }
        return;
      case 29:
        // assocKind 1 completes the struct; other kinds marshal a non-null object reference under
        // assocUuid.
        if (param.assocKind == 1)
        {
          writeStruct(arg, channel);
          return;
        }
        if (arg != null)
        {
          LicenseRegistry.toObjRef(arg, assocUuid, null).marshal(channel, assocUuid,
                                                                 false);
        }
        return;
      case 36:
        writeStruct(arg, channel);
        return;
      // Inline types were fully written in the first pass.
      default:
        return;
    }
  }

  /**
   * Writes a struct object field by field under the current pass. It is reached from writeValue
   * once per pass, so fields must come out in the same descriptor order both times. Alignment to
   * the struct's own boundary applies only in the first pass.
   */
  void writeStruct(Object obj, MarshalWriter channel) throws IOException
  {
    StructDesc structDesc = StructDesc.forClass(obj.getClass());

    Param[] params = structDesc.fields;
    if (params == null)
    {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, structDesc));
    }

    if (this.describing)
    {
      channel.align(structDesc.getAlignment());
    }

    channel.beginSection(unscramble("") + structDesc.targetClass);

    for (int i = 0; i < params.length; i++)
    {
      Log.log(Log.LEVEL_DEBUG, unscramble("") + params[i]);

      Object arg = null;
      // A reflection access failure is logged and rethrown unchecked, which aborts the whole
      // write.
      try
      {
        arg = params[i].field.get(obj);
      }
      catch (IllegalAccessException e)
      {
        Log.logError(ErrorMessages.translate(
            ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, params[i].field));

        throw new RuntimeException(ErrorMessages.translate(
            ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, params[i].field));
      }

      int vt = params[i].vt & 0xFFFFBFFF;
      if (params[i].isArray())
      {
        // A dynamic array field emits only a pointer slot in the first pass, and the array body in
        // the second.
        if (params[i].fixedArrayDimensions == null)
        {
          if (this.describing)
          {
            channel.align(4);

            channel.writeChars(unscramble(""), unscramble(""));
            channel.writeUnsignedInt(channel.nextPointerId(), unscramble(""), unscramble(""));
          }
          else
          {
            // The body is built in a child writer whose position is set to the parent's, so
            // alignment inside the array is computed from the true offset. The bytes are then
            // copied into the parent.
            Variant var = new Variant(params[i].name, vt | 0x2000, arg);

            channel.align(4);
            MarshalWriter varChannel = channel.createChild();
            varChannel.position = channel.position;
            var.writeArrayData(varChannel, params[i].name);

            byte[] array = varChannel.toByteArray();
            channel.writeBytes(array, 0, array.length, unscramble(""));
          }
        }
        else if (this.describing)
        {
          // Fixed array fields are aligned only in the first pass; the second pass writes each
          // element's pointed-to data.
          channel.align(alignmentOf(params[i]));

          for (int j = 0; j < params[i].fixedArrayDimensions[0]; j++)
          {
            writeValue(params[i], Array.get(arg, j), params[i].name,
                       channel);
          }
        }
        else
        {
          for (int j = 0; j < params[i].fixedArrayDimensions[0]; j++)
          {
            writeValue(params[i], Array.get(arg, j), params[i].name
                + "" + j + "", channel);
          }
        }
      }
      else
      {
        writeValue(params[i], arg, params[i].name, channel);
      }
    }
    channel.endSection();
  }

  /**
   * Reads every out parameter from the reply into the caller's holders in args, in descriptor
   * order, then checks that no pointer ID was left unread.
   */
  void readResults(UnmarshalReader channel) throws IOException
  {
    this.channel = channel;

    for (int i = 0; i < this.desc.params.length; i++)
    {
      if (!this.desc.params[i].isOut())
        continue;
      Object arg = readParam(this.desc.name, this.desc.params[i]);

      Log.log(
          Log.LEVEL_DEBUG,
          unscramble("") + i + unscramble("")
              + this.desc.params[i].name + unscramble("")
              + arg);

      try
      {
        // A missing holder is replaced by a one-element Object array, which accepts any value.
        if (this.args[i] == null)
        {
          this.args[i] = new Object[] {null};
        }
        Array.set(this.args[i], 0, arg);
      }
      catch (IllegalArgumentException ex)
      {
        // Array.set rejects values that do not match the holder's component type. A
        // VariantEnumeration[] holder gets the value wrapped in a VariantEnumeration. A holder of
        // arrays accepts an array value after Variant.coerceArray converts it to the inner element
        // type. Anything else is reported with the value, the holder and the parameter.
        if (this.args[i].getClass() == (variantEnumClass == null
            ? (variantEnumClass = VariantEnumeration[].class) : variantEnumClass))
        {
          Array.set(this.args[i], 0, new VariantEnumeration(arg));
          continue;
        }

        Class componentType = this.args[i].getClass().getComponentType();

        if ((!componentType.isArray()) || (!arg.getClass().isArray()))
        {
          Object[] info = {arg, this.args[i], this.desc.params[i]};
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, info));
        }
        try
        {
          Array.set(this.args[i], 0,
                    Variant.coerceArray(arg, componentType.getComponentType()));
        }
        catch (Throwable t)
        {
          Object[] info = {arg, this.args[i], this.desc.params[i]};
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, info));
        }
      }
    }
    if (!this.pointerIds.isEmpty())
    {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNCLAIMED_POINTER_IDS, this.pointerIds));
    }
  }

  /**
   * Reads a struct of the given class for the current pass. The first pass creates a new instance
   * through its no-argument constructor and reads inline fields. The second pass must receive that
   * same instance and fills in the pointed-to data.
   */
  Object readStruct(Class className, Object obj) throws IOException
  {
    StructDesc structDesc = StructDesc.forClass(className);
    Param[] params = structDesc.fields;

    if (params == null)
    {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, className));
    }

    if (this.describing)
    {
      this.channel.align(structDesc.getAlignment());
    }

    this.channel.beginSection(unscramble("")
        + structDesc.targetClass
        + unscramble("") + this.describing);

    if (obj == null)
    {
      // A second pass with no instance means the first pass never ran for this struct.
      if (!this.describing)
      {
        throw new RuntimeException(ErrorMessages.STRUCTURE_NULL_ON_SECOND_PASS);
      }
      try
      {
        obj = className.newInstance();
      }
      catch (InstantiationException e)
      {
        Log.logError(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, className));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, className));
      }
      catch (IllegalAccessException e)
      {
        Log.logError(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, className));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, e, className));
      }
    }

    for (int i = 0; i < params.length; i++)
    {
      Log.log(Log.LEVEL_DEBUG, unscramble("") + params[i]);

      Object arg = null;

      if (params[i].isArray())
      {
        if (params[i].fixedArrayDimensions != null)
        {
          if (params[i].fixedArrayDimensions.length != 1)
          {
            throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
          }

          // The first pass allocates a new fixed array of the field's component type; the second
          // pass reuses the array already stored in the field.
          if (this.describing)
          {
            Log.log(Log.LEVEL_DEBUG, unscramble("") + params[i].field);
            arg = Array.newInstance(
                                    params[i].field.getType().getComponentType(),
                                    params[i].fixedArrayDimensions[0]);
          }
          else
          {
            Log.log(Log.LEVEL_DEBUG, unscramble("") + params[i].field);
            try
            {
              arg = params[i].field.get(obj);
              if (arg == null)
              {
                Log.logError(ErrorMessages.translate(
                    ErrorMessages.INTERNAL_ERROR_ON, obj));
              }
            }
            catch (IllegalAccessException e)
            {
              Log.logError(ErrorMessages.translate(
                  ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, params[i].field));

              throw new RuntimeException(ErrorMessages.translate(
                  ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, params[i].field));
            }
          }
          if (this.describing)
          {
            this.channel.align(alignmentOf(params[i]));
          }
          for (int j = 0; j < params[i].fixedArrayDimensions[0]; j++)
          {
            Object val = null;
            // On the second pass each element's current value is passed in, so inline elements
            // keep what the first pass read.
            if (!this.describing)
            {
              val = Array.get(arg, j);
            }
            val = readValue(params[i], val,
                            params[i].name + "" + j + "");

            if (val != null)
            {
              Array.set(arg, j, val);
            }
          }
        }
        else if (this.describing)
        {
          // A dynamic array field's first pass only queues its pointer ID.
          int id = this.channel.readInt(params[i].name
                       + unscramble(""), unscramble(""));

          Log.log(Log.LEVEL_DEBUG, unscramble("")
              + id + unscramble("")
              + params[i].name);

          this.pointerIds.addElement(new Integer(id));
        }
        else
        {
          // The second pass takes the front queued ID and reads the array only when that ID is
          // non-zero.
          int id = ((Integer)this.pointerIds.firstElement()).intValue();
          this.pointerIds.removeElementAt(0);
          Log.log(Log.LEVEL_DEBUG, unscramble("")
              + id + unscramble("")
              + params[i].name);

          if (id != 0)
            arg = new Variant(params[i].name).readArray(this.channel,
                                                        params[i].vt);
        }
      }
      else
      {
        // On the second pass the field's current value is passed in, so inline types are returned
        // unchanged and nested structs are completed in place.
        if (!this.describing)
        {
          try
          {
            arg = params[i].field.get(obj);
          }
          catch (IllegalAccessException e)
          {
            Log.logError(ErrorMessages.translate(
                ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, params[i].field));

            throw new RuntimeException(ErrorMessages.translate(
                ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, e, params[i].field));
          }
        }

        arg = readParamValue(params[i], arg);
      }
      // A field is set only for a non-null result, so a null pointer or a first-pass pointer slot
      // leaves the field as it was.
      if (arg != null)
      {
        try
        {
          Log.log(
              Log.LEVEL_DEBUG,
              unscramble("")
                  + params[i].name
                  + unscramble("") + arg);

          params[i].field.set(obj, arg);
        }
        catch (IllegalAccessException e)
        {
          Log.logError(ErrorMessages.translate(
              ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, e, params[i].field));

          throw new RuntimeException(ErrorMessages.translate(
              ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, e, params[i].field));
        }
      }
    }
    this.channel.endSection();

    return obj;
  }

  private Object readParamValue(Param param, Object arg) throws IOException
  {
    return readValue(param, arg, param.name);
  }

  /**
   * Reads one value for the current pass. First pass: inline types are read and returned, and
   * pointer types queue their ID and return null. Second pass: inline types return the value
   * passed in, structs are completed, and pointer types consume the next queued ID.
   */
  private Object readValue(Param param, Object arg, String name)
      throws IOException
  {
    int vt = param.vt & 0xFFFFBFFF;

    if (this.describing)
    {
      switch (vt)
      {
        case 2:
        case 18:
          return new Short(this.channel.readShort(unscramble(""), name));

        case 3:
        case 19:
        case 22:
        case 23:
          return new Integer(this.channel.readInt(unscramble(""), name));

        case 4:
          return new Float(this.channel.readFloatValue(unscramble(""), name));

        case 5:
          return new Double(this.channel.readDoubleValue(unscramble(""), name));

        case 6:
        case 20:
        case 21:
          return new Long(this.channel.readAlignedLong(unscramble(""), name));

        case 7:
          return this.channel.readDate(name);

        case 8:
        case 9:
        case 12:
        case 13:
          break;

        case 10:
        case 25:
          return new Long(this.channel.readUnsignedInt(name, unscramble("")));

        case 11:
          return new Boolean(this.channel.readShort(name, unscramble("")) != 0);

        case 14:
          return this.channel.readDecimal(name);

        case 16:
        case 17:
          return new Byte((byte)this.channel.readByte(unscramble(""), name));

        case 29:
          // assocKind 3, 4 or 5 is a pointer and queues its ID; kind 1 is an inline struct; any
          // other kind is rejected.
          if ((param.assocKind != 4)
              && (param.assocKind != 3)
              && (param.assocKind != 5))
          {
            if (param.assocKind == 1)
            {
              return readStruct(param.assocClass, arg);
            }

            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED, Integer.toString(
                param.assocKind), param));
          }
          else
          {
            int id = this.channel.readInt(name + unscramble(""),
                         unscramble(""));

            Log.log(Log.LEVEL_DEBUG, unscramble("")
                + id + unscramble("") + name);

            this.pointerIds.addElement(new Integer(id));
            return null;
          }

        case 30:
        {
          // The three counts mirror what writeValue emits, and only the first sets the length. A
          // trailing '\0' is dropped, so four characters ending in '\0' yield a three-character
          // string.
          int len = checkedLength(this.channel.readUnsignedInt(unscramble(""), unscramble("")));

          this.channel.readUnsignedInt(unscramble(""), unscramble(""));

          this.channel.readUnsignedInt(unscramble(""), unscramble(""));

          String s = this.channel.readChars(len, name);
          if ((len != 0) && (s.charAt(len - 1) == '\0'))
          {
            s = s.substring(0, len - 1);
          }
          return s;
        }

        case 31:
        {
          int len = checkedLength(this.channel.readUnsignedInt(unscramble(""), unscramble("")));

          this.channel.readUnsignedInt(unscramble(""), unscramble(""));

          this.channel.readUnsignedInt(unscramble(""), unscramble(""));

          String s = this.channel.readWideChars(name, len);
          if ((len != 0) && (s.charAt(len - 1) == '\0'))
          {
            s = s.substring(0, len - 1);
          }
          return s;
        }

        case 36:
          return readStruct(param.assocClass, arg);

        default:
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
      }

      // vt 8, 9, 12 and 13 reach here; their inline part is only a pointer ID.
      int id = this.channel.readInt(name + unscramble(""),
                   unscramble(""));

      Log.log(Log.LEVEL_DEBUG, unscramble("") + id
          + unscramble("") + name);

      this.pointerIds.addElement(new Integer(id));
      return null;
    }

    switch (vt)
    {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 25:
      case 30:
      case 31:
        // These were fully read in the first pass, so the first-pass value passed in is returned
        // as it is.
        return arg;

      case 36:
        return readStruct(param.assocClass, arg);

      default:
        break;
    }
    // IDs are consumed in the order the first pass queued them; an ID of 0 means null, and nothing
    // was written for it.
    int id = ((Integer)this.pointerIds.firstElement()).intValue();
    this.pointerIds.removeElementAt(0);
    if (id == 0)
    {
      return null;
    }

    switch (vt)
    {
      case 8:
        return this.channel.readBstr(name);

      case 9:
      case 13:
      {
        // The object reference is read from the channel. LicenseRegistry.unwrapRef's result is
        // used when non-null; otherwise a proxy is built for the reference's own IID.
        StdObjRef ref = new StdObjRef(false, this.channel);

        Object result = LicenseRegistry.unwrapRef(ref);

        return result == null ? InterfaceDesc.createProxy(ref, ref.iid)
                              : result;
      }

      case 12:
      {
        Variant var = new Variant(name);
        // Aligned to 8, matching writeValue, and returned as the Variant's converted value.
        this.channel.align(8);
        var.read(this.channel);
        return var.getVARIANT();
      }

      case 29:
      {
        if ((param.assocKind != 4)
            && (param.assocKind != 3)
            && (param.assocKind != 5))
        {
          if (param.assocKind == 1)
          {
            return readStruct(param.assocClass, arg);
          }

          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED, Integer.toString(
              param.assocKind), param));
        }

        // For pointer kinds, a non-null unwrapRef result wins. Otherwise param.wrap is used when
        // assocClass is set, and a proxy under assocUuid when it is not.
        StdObjRef ref = new StdObjRef(false, this.channel);

        Object result = LicenseRegistry.unwrapRef(ref);

        if (result != null)
        {
          return result;
        }
        if (param.assocClass != null)
        {
          return param.wrap(ref);
        }
        return InterfaceDesc.createProxy(ref, param.assocUuid);
      }

      default:
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
    }
  }

  /**
   * Returns the byte boundary for a parameter's base type: 1, 2, 4 or 8 for inline codes, 4 for
   * pointer-like kinds and arrays, and the struct's own alignment for struct types. Unknown codes
   * log an error and return 0.
   */
  static int alignmentOf(Param param)
  {
    switch (param.vt & 0xFFFFBFFF)
    {
      case 2:
      case 11:
      case 18:
        return 2;

      case 3:
      case 4:
      case 8:
      case 9:
      case 10:
      case 13:
      case 19:
      case 22:
      case 23:
      case 25:
        return 4;

      case 5:
      case 6:
      case 7:
      case 12:
      case 20:
      case 21:
        return 8;

      case 16:
      case 17:
        return 1;

      case 29:
        // assocKind 3, 4 or 5 aligns like a pointer; other kinds fall through with vt 36 to the
        // array or struct rule.
        if ((param.assocKind != 4)
            && (param.assocKind != 3)
            && (param.assocKind != 5))
        {
          break;
        }
        return 4;

      case 36:
        break;

      default:
        Log.logError(ErrorMessages.translate(ErrorMessages.UNKNOWN_ALIGNMENT_FOR, param));
        return 0;
    }
    if (param.isArray())
    {
      return 4;
    }
    return StructDesc.alignmentOf(param.assocClass);
  }

  /**
   * Narrows an unsigned 32-bit count to int, raising IOException instead of producing a negative
   * length.
   */
  private static int checkedLength(long len) throws IOException
  {
    if ((len < 0) || (len > Integer.MAX_VALUE))
    {
      throw new IOException("Invalid length: " + len);
    }
    return (int)len;
  }

  /**
   * XORs each character with a key that cycles every five positions; since XOR is its own inverse,
   * applying it twice returns the input.
   */
  private static String unscramble(String s)
  {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 36;
          break;
        case 1:
          key = 78;
          break;
        case 2:
          key = 48;
          break;
        case 3:
          key = 86;
          break;
        default:
          key = 84;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }

    return new String(chars);
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need not
   * declare it.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  Marshaller()
  {
  }

  /**
   * Class object for VariantEnumeration[], cached by readResults the first time it is compared.
   */
  static Class variantEnumClass;
}
