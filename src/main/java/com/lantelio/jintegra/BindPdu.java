/*
 * Builds and parses a bind-style packet. The constructor copies fragment sizes, ids, flags and the
 * interface identity from an RpcBind. write emits the header through AuthTrailer, then the sizes,
 * association group, secondary address and interface entry, and an auth section of type
 * AUTH_TYPE_NTLM when an auth length was requested. The reading constructor parses a reply that
 * must hold exactly one accepted result, followed by an optional auth trailer. authLength has two
 * roles: the constructor's nonzero placeholder switches the auth section on, and write then
 * replaces it with the measured size of that section.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Random;

class BindPdu implements RpcPacket {
	int maxRecvFrag;

	int maxXmitFrag;

	long assocGroupId;

	/**
	 * Holds the eight bytes from NTLMAuthenticate.negotiate, or random bytes when none were
	 * produced; after write it holds eight zero bytes.
	 */
	byte[] challenge;

	/**
	 * Set during write. It stays empty unless an NTLM host name is configured and NTLMAuthenticate
	 * returns a server name.
	 */
	String targetName;

	private Uuid interfaceUuid;

	private int interfaceVersion;

	long callId;

	NTLMAuthenticate ntlmAuth;

	boolean authenticated() {
		return authenticated;
	}

	long getAssocGroupId() {
		return assocGroupId;
	}

	final int getAuthLength() {
		return authLength;
	}

	String getProtocolName() {
		return decodeString("");
	}

	/**
	 * authLength becomes the AUTH_PADDING placeholder only when the bind carries encoded auth
	 * data; otherwise write omits the whole auth section.
	 */
	BindPdu(RpcBind bind, long assocGroupId, String secondaryAddress) {
		interfaceUuid = bind.getInterfaceUuid();
		interfaceVersion = bind.getInterfaceVersion();
		maxXmitFrag = bind.getNegotiatedMaxXmit();
		maxRecvFrag = bind.getNegotiatedMaxRecv();
		callId = bind.getCallId();
		this.assocGroupId = assocGroupId;
		this.secondaryAddress = secondaryAddress;
		authContextId = bind.getAuthContextId();
		bindFlags = bind.getNegotiateFlags();
		if (bind.getEncodedLength() != 0)
			authLength = AUTH_PADDING;
	}

	long getAuthContextId() {
		return authContextId;
	}

	int getMaxXmitFrag() {
		return maxXmitFrag;
	}

	int getPacketType() {
		return ((IRpcCommonHeader) InternalInstanciator
				.getObj(this)).getValue(4);
	}

	/**
	 * The header goes out with zero fragment and auth lengths, because the three-argument
	 * AuthTrailer constructor defaults both.
	 */
	void write(MarshalWriter out) throws IOException {
		out.writeString(getProtocolName());
		IRpcCommonHeader rpcPduHeaders = (IRpcCommonHeader) InternalInstanciator
				.getObj(this);
		AuthTrailer header = new AuthTrailer(getPacketType(),
				rpcPduHeaders.getValue(26),
				callId);
		header.write(out);
		out.writeShortLabeled(maxXmitFrag,
				decodeString(""),
				decodeString(""));
		out.writeShortLabeled(maxRecvFrag, decodeString(""),
				decodeString(""));
		out.writeUnsignedInt(assocGroupId,
				decodeString(""),
				decodeString(""));
		out
				.writeString(decodeString(""));
		// The address length, counted in chars, is written as a short before the string itself.
		out.writeShortLabeled(secondaryAddress.length(),
				decodeString(""),
				decodeString(""));
		out.writeLabeledString(secondaryAddress,
				decodeString(""));
		out.alignStream();
		out.writeFlag(true);
		out.writePadding(4);
		out.writeString(decodeString(""));
		out.writeByteLabeled(1, decodeString(""),
				decodeString(""));
		out.writeByteLabeled(0, decodeString(""),
				decodeString(""));
		out.writeShortLabeled(0, decodeString(""),
				decodeString(""));
		out.writeString(decodeString(""));
		out.writeShortLabeled(0, decodeString(""),
				decodeString(""));
		out.writeShortLabeled(0, decodeString(""),
				decodeString(""));
		out.writeString(decodeString(""));
		out.writeUuid(interfaceUuid,
				decodeString(""));
		out.writeUnsignedInt(interfaceVersion,
				decodeString(""),
				decodeString(""));
		out.alignStream();
		out.alignStream();
		out.alignStream();
		// The target branches below depend only on FLAG_REQUEST_TARGET in the bind's negotiate
		// flags.
		boolean targetRequested = (bindFlags & PureAuth.FLAG_REQUEST_TARGET) != 0;
		if (authLength != 0) {
			// Failures from NTLMAuthenticate are logged, not rethrown. write then carries on with
			// an empty target name, and with random challenge bytes if negotiate produced none.
			try {
				targetName = "";
				if (ntlmHostName != null) {
					ntlmAuth = new NTLMAuthenticate(ntlmHostName);
					challenge = ntlmAuth.negotiate();
					targetName = ntlmAuth.getServerName();
				}
			} catch (Exception ex) {
				Log
						.logError(ErrorMessages.translate(
								ErrorMessages.INITIALIZING_AUTH_EXCEPTION, ex));
			}
			out.writeString(decodeString(""));
			out
					.writeByteLabeled(RpcBind.AUTH_TYPE_NTLM,
							decodeString(""),
							decodeString(""));
			out.writeByteLabeled(
					2,
					decodeString(""),
					decodeString(""));
			out.writeByteLabeled(0, decodeString(""),
					decodeString(""));
			out.writeByteLabeled(0, decodeString(""),
					decodeString(""));
			out.writeUnsignedInt(authContextId,
					decodeString(""),
					decodeString(""));
			// msgStart marks the start of the measured payload, after the five fixed auth fields.
			int msgStart = out.position();
			out.writeLabeledString(decodeString(""),
					decodeString(""));
			out.writeBytes(new byte[7], 0, 7 - decodeString("").length(), decodeString(""));
			out.writePadding(4);

			out.writeUnsignedInt(2, decodeString(""),
					decodeString(""));

			// When a target is requested, both shorts carry targetName.length(), 48 follows, and
			// the flags gain FLAG_TARGET_TYPE_DOMAIN and lose UNICODE_CHARSET. Otherwise the
			// shorts are zero, 40 follows, and the flags go out unchanged.
			if (targetRequested) {
				out.writeShortLabeled(targetName.length(),
						decodeString(""),
						decodeString(""));
				out.writeShortLabeled(targetName.length(),
						decodeString(""),
						decodeString(""));
				out.writeUnsignedInt(48, decodeString(""),
						decodeString(""));
				out
						.writeUnsignedInt(
								(bindFlags | PureAuth.FLAG_TARGET_TYPE_DOMAIN) & ~PureAuth.UNICODE_CHARSET,
								decodeString(""),
								decodeString(""));
			} else {
				out.writeShortLabeled(0, decodeString(""),
						decodeString(""));
				out.writeShortLabeled(0, decodeString(""),
						decodeString(""));
				out
						.writeUnsignedInt(
								40,
								decodeString(""),
								decodeString(""));
				out.writeUnsignedInt(bindFlags, decodeString(""),
						decodeString(""));
			}

			if (challenge == null) {
				// no negotiate message available, send random bytes instead
				challenge = new byte[8];
				random.nextBytes(challenge);
			}

			out.writeBytes(challenge, 0, 8, decodeString(""));
			// A fresh zero-filled array replaces challenge, so the second eight bytes are always
			// zeros.
			challenge = new byte[8];
			out.writeBytes(challenge, 0, 8, decodeString(""));

			if (targetRequested) {
				out.writeUnsignedInt(0, decodeString(""),
						decodeString(""));
				String firstChar = targetName.length() + "";
				out.writeUnsignedInt(firstChar.charAt(0),
						decodeString(""),
						decodeString(""));

				out.writeLabeledString(targetName,
						decodeString(""));
			}
			out.alignStream();
			// If msgStart is 24 and the aligned position is 88, authLength becomes 64, replacing
			// the constructor's placeholder.
			authLength = out.position() - msgStart;
		}
		out.alignStream();
	}

	/**
	 * The caller supplies the already parsed header. Its auth length alone decides whether an auth
	 * trailer is read after the body.
	 */
	BindPdu(UnmarshalReader input, AuthTrailer header, AuthProvider authProvider)
			throws IOException {
		input.readString(getProtocolName());
		maxXmitFrag = input.readUnsignedShort(decodeString(""),
				decodeString(""));
		maxRecvFrag = input.readUnsignedShort(decodeString(""),
				decodeString(""));
		assocGroupId = input.readUnsignedInt(decodeString(""),
				decodeString(""));

		input.readString(decodeString(""));
		int len = input.readUnsignedShort(decodeString(""),
				decodeString(""));
		// The secondary address is read and discarded, so this instance's secondaryAddress stays
		// null.
		input.readFixedString(len, decodeString(""));
		input.endBlock();
		input.align(4);
		input.readString(decodeString(""));
		int numResults = input.readUnsignedByte(decodeString(""),
				decodeString(""));
		input.readUnsignedByte(decodeString(""),
				decodeString(""));
		input.readUnsignedShort(decodeString(""),
				decodeString(""));
		// Exactly one result is accepted; any other count throws before the result is read.
		if (numResults != 1)
			throw new RuntimeException(ErrorMessages.translate(
					ErrorMessages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT, Integer
							.toString(numResults)));
		input.readString(decodeString(""));
		int result = input.readUnsignedShort(decodeString(""),
				decodeString(""));
		int reason = input.readUnsignedShort(decodeString(""),
				decodeString(""));
		// A nonzero result is logged and then thrown with the same result and reason values.
		if (result != 0) {
			Log.logError(ErrorMessages
					.translate(ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, result,
							reason));
			throw new RuntimeException(ErrorMessages.translate(
					ErrorMessages.EXPECTED_ACCEPTANCE_BUT_GOT, result, reason));
		}
		input.readString(decodeString(""));
		input.readUuid(decodeString(""),
				decodeString(""));
		input.readUnsignedInt(decodeString(""),
				decodeString(""));
		input.endBlock();
		input.endBlock();
		input.endBlock();
		// read authentication trailer
		if (header.getAuthLength() != 0)
			read(input, authProvider);
		input.endBlock();
	}

	/**
	 * Drops four single-byte fields, keeps the context id, then hands the rest to readPayload,
	 * which subclasses may override.
	 */
	void read(UnmarshalReader in, AuthProvider prov) throws IOException {
		in.readString(decodeString(""));
		in.readUnsignedByte(decodeString(""),
				decodeString(""));
		in.readUnsignedByte(decodeString(""),
				decodeString(""));
		in.readUnsignedByte(decodeString(""),
				decodeString(""));
		in.readUnsignedByte(decodeString(""),
				decodeString(""));
		authContextId = in.readUnsignedInt(decodeString(""),
				decodeString(""));
		readPayload(in, prov);
		in.endBlock();
	}

	/**
	 * Needs a non-null provider; BindAckPdu overrides this method so it can pass null.
	 */
	void readPayload(UnmarshalReader in, AuthProvider prov) throws IOException {
		prov.read(in);
	}

	boolean authenticated = false;

	String secondaryAddress;

	int authLength;

	long bindFlags;

	long authContextId;

	private String ntlmHostName = AuthConfig.getNtlmHostName();

	private static final int AUTH_PADDING = 40;

	/**
	 * Shared by all instances for the fallback challenge bytes.
	 */
	static Random random = new Random();

	/**
	 * Uses the same index-mod-5 XOR scheme as the other packet classes, with its own keys.
	 */
	private static String decodeString(String string) {
		char[] chars = string.toCharArray();
		int len = chars.length;

		for (int i = 0; i < len; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 11;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 121;
				break;
			default:
				key = 40;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars);
	}
}
