/*
 * Maps class, method and field names to alternate names held in a table keyed by a message digest
 * of a lookup string. remapDescriptor, remapMethod and remapField each build a key from the
 * owner's internal name, the delimiter and the member name or parameter types. They pass it to
 * lookupName, which hashes the key, finds a stored name in digestToName, XORs it with a digest of
 * key plus salt, and caches hits and misses in resolvedCache. When the owner's own key misses,
 * findInHierarchy retries with each supertype that getHierarchy collects. Each public method
 * returns its input unchanged when digester is null or when any Throwable is thrown.
 */
package com.SoldeBex.Shared;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class NameResolver {
	private static int counter;
	/**
	 * Appended to the lookup key before hashing in decodeWithSalt, so the XOR mask for a stored
	 * name depends on both the key and this value.
	 */
	private static String salt;
	/**
	 * Encoding passed to getBytes for every hashed string; if it is unsupported, the exception is
	 * swallowed and the update step is skipped.
	 */
	private static String charsetName;
	/**
	 * One shared, stateful digest instance; a null value turns every public remap method into an
	 * identity function.
	 */
	private static MessageDigest digester;
	/**
	 * Keys are BigInteger digests (parsed from base 36 by addEncodedEntries); values are stored
	 * names, still XOR-masked until decodeWithSalt runs.
	 */
	private static ConcurrentHashMap digestToName;
	/**
	 * Class-to-name entries used only when building method keys, so a parameter type can appear
	 * under a name other than its own internal name.
	 */
	private static ConcurrentHashMap classNameOverrides;
	private static final boolean debugMode = false;
	/**
	 * Separator written between the owner, the member name and each parameter type in lookup keys.
	 */
	private static String delimiter;
	/**
	 * Lookup key to decoded name, or the empty-string sentinel for a key known to miss, so each
	 * key is hashed at most once per miss or hit.
	 */
	private static ConcurrentHashMap resolvedCache;
	/**
	 * Class name to its ordered supertype list, so the reflective walk in collectSupertypes runs
	 * once per class name.
	 */
	private static ConcurrentHashMap hierarchyCache;
	/**
	 * Fills the map from thirteen packed strings; tag XOR 22564 picks the decodeString slot, e.g.
	 * 22566 gives slot 2 and 22560 gives slot 4, and the thirteen tags here cover slots 0 through
	 * 12 once each.
	 */
	private static void populateDefaults(ConcurrentHashMap map) {
		addEncodedEntries(map, decodeString(22566, 3252));
		addEncodedEntries(map, decodeString(22562, 16832));
		addEncodedEntries(map, decodeString(22564, 13050));
		addEncodedEntries(map, decodeString(22565, -26528));
		addEncodedEntries(map, decodeString(22573, -7464));
		addEncodedEntries(map, decodeString(22561, 27180));
		addEncodedEntries(map, decodeString(22567, -12253));
		addEncodedEntries(map, decodeString(22563, 1151));
		addEncodedEntries(map, decodeString(22572, 23171));
		addEncodedEntries(map, decodeString(22560, 1983));
		addEncodedEntries(map, decodeString(22568, 30627));
		addEncodedEntries(map, decodeString(22574, 14094));
		addEncodedEntries(map, decodeString(22575, 17477));
	}

	/**
	 * Has an empty body, so a call leaves the map unchanged; the same holds for each
	 * reservePlaceholder method below.
	 */
	private static void reservePlaceholderB(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderC(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderD(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderE(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderF(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderG(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderH(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderI(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderJ(ConcurrentHashMap map) {

	}

	private static void reservePlaceholderK(ConcurrentHashMap map) {

	}

	// Packed format: repeated [len][name][len][base-36 digest], each length stored as a single char.
	private static void addEncodedEntries(ConcurrentHashMap target, String packed) {
		// The loop reads a full entry before testing the limit, so an empty string fails at the
		// first charAt with StringIndexOutOfBoundsException.
		int limit = packed.length();
		int cursor = 0;
		while (true) {
			char nameLen = packed.charAt(cursor++);
			String name = packed.substring(cursor, cursor + nameLen);
			cursor += name.length();
			char digestLen = packed.charAt(cursor++);
			String digestStr = packed.substring(cursor, cursor + digestLen);
			cursor += digestStr.length();
			// For example, name length 3, "abc", digest length 2, "1z" stores key 71 (1*36+35)
			// mapped to "abc"; a repeated digest overwrites the earlier name.
			target.put(new BigInteger(digestStr, 36), name);
			if (cursor >= limit) {
				break;
			}
		}
	}
	/**
	 * Remaps a type descriptor or class name, keeping array brackets and the L...; wrapper around
	 * the mapped core; an empty input throws inside the try and comes back unchanged.
	 */
	public static String remapDescriptor(String descriptor) {
		if (digester == null) {
			return descriptor;
		}
		try {
			// Counts leading brackets via the last '[': "[[Ljava/lang/String;" gives 2 and core
			// "Ljava/lang/String;".
			int arrayDims = descriptor.lastIndexOf("[") + 1;
			String coreType = descriptor.substring(arrayDims);
			// A one-character core after brackets, such as "[I", is a primitive array and is
			// returned as is; a bare "I" still goes on to lookup.
			if (arrayDims > 0 && coreType.length() == 1) {
				return descriptor;
			}
			boolean isObject = false;
			// Strips the L and ; wrapper so only the class name is hashed, e.g. "Lcom/a/B;"
			// becomes "com/a/B".
			if (coreType.charAt(0) == 'L' && coreType.charAt(coreType.length() - 1) == ';') {
				isObject = true;
				coreType = coreType.substring(1, coreType.length() - 1);
			}
			// Dotted class names are looked up in slash form and the result is converted back, so
			// both spellings resolve to the same key.
			boolean swapped = coreType.indexOf('.') > -1;
			if (swapped) {
				coreType = coreType.replace('.', '/');
			}
			// Class keys are the name followed by one delimiter, which keeps them distinct from
			// field keys (delimiter then name) and method keys.
			String mapped = lookupName(coreType + delimiter);
			if (mapped == null) {
				return descriptor;
			}
			if (swapped) {
				mapped = mapped.replace('/', '.');
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < arrayDims; i++) {
				sb.append('[');
			}
			if (isObject) {
				sb.append('L');
			}
			sb.append(mapped);
			if (isObject) {
				sb.append(';');
			}
			return sb.toString();
		} catch (Throwable t) {
			return descriptor;
		}
	}

	/**
	 * Key shape is owner + delimiter + name + delimiter, then each parameter's mapped name
	 * followed by a delimiter; with no parameters the key ends right after the name's delimiter.
	 */
	public static String remapMethod(String originalName, Class ownerClass, Class[] parameterTypes) {
		if (digester == null) {
			return originalName;
		}
		if (ownerClass == null) {
			return originalName;
		}
		try {
			String ownerName = ownerClass.getName().replace('.', '/');
			StringBuilder key = new StringBuilder();
			key.append(delimiter).append(originalName).append(delimiter);
			if (parameterTypes != null && parameterTypes.length > 0) {
				for (int i = 0; i < parameterTypes.length; i++) {
					// Parameter names go through getMappedClassName, so an override in
					// classNameOverrides changes the key for every method taking that type.
					key.append(getMappedClassName(parameterTypes[i])).append(delimiter);
				}
			}
			String lookupKey = key.toString();
			// Tries the declaring class first; only on a miss does findInHierarchy re-prefix the
			// same suffix with each supertype.
			String mapped = lookupName(ownerName + lookupKey);
			if (mapped != null) {
				return mapped;
			}
			mapped = findInHierarchy(ownerClass, lookupKey);
			if (mapped == null) {
				return originalName;
			}
			return mapped;
		} catch (Throwable t) {
			return originalName;
		}
	}

	/**
	 * Field key is owner + delimiter + name with no trailing delimiter, unlike method keys, so a
	 * field and a no-argument method of the same name hash differently.
	 */
	public static String remapField(Class ownerClass, String originalName) {
		if (digester == null) {
			return originalName;
		}
		if (ownerClass == null) {
			return originalName;
		}
		try {
			String ownerName = ownerClass.getName().replace('.', '/');
			StringBuilder key = new StringBuilder();
			key.append(delimiter).append(originalName);
			String lookupKey = key.toString();
			String mapped = lookupName(ownerName + lookupKey);
			if (mapped != null) {
				return mapped;
			}
			mapped = findInHierarchy(ownerClass, lookupKey);
			if (mapped == null) {
				return originalName;
			}
			return mapped;
		} catch (Throwable t) {
			return originalName;
		}
	}

	// Looks up the candidate by its digest; misses are cached as "" and reported as null.
	private static synchronized String lookupName(String candidate) {
		// Synchronized because digester is one shared stateful instance and reset/update/digest
		// must not interleave; decodeWithSalt relies on the same lock since lookupName is its only
		// caller.
		String resolved = (String) resolvedCache.get(candidate);
		if (resolved == null && resolved != "") {
			digester.reset();
			try {
				digester.update(candidate.getBytes(charsetName));
			} catch (UnsupportedEncodingException ignored) {}
			byte[] hashBytes = digester.digest();
			// The digest bytes are read as a signed two's-complement number, so table keys from
			// addEncodedEntries must carry the same sign to match.
			BigInteger lookupKey = new BigInteger(hashBytes);
			resolved = (String) digestToName.get(lookupKey);
			if (resolved != null) {
				resolved = decodeWithSalt(candidate, resolved);
				resolvedCache.put(candidate, resolved);
			} else {
				resolvedCache.put(candidate, "");
			}
		}
		if (resolved == "") {
			return null;
		}
		return resolved;
	}

	// XORs the stored name with the digest of candidate + salt.
	private static String decodeWithSalt(String candidate, String ciphertext) {
		digester.reset();
		byte[] saltKey = null;
		try {
			saltKey = (candidate + salt).getBytes(charsetName);
		} catch (UnsupportedEncodingException ignored) {}
		digester.update(saltKey);
		byte[] saltedBytes = digester.digest();
		char[] cipherChars = ciphertext.toCharArray();
		StringBuilder sb = new StringBuilder(cipherChars.length);
		for (int i = 0; i < cipherChars.length; i++) {
			char c = cipherChars[i];
			byte saltByte;
			// Both branches pick byte i modulo the digest length, so the mask cycles; with a
			// 20-byte digest, position 25 uses byte 5.
			if (i < saltedBytes.length - 1) {
				saltByte = saltedBytes[i];
			} else {
				saltByte = saltedBytes[i % saltedBytes.length];
			}
			sb.append((char) (c ^ (char) saltByte));
		}
		return sb.toString();
	}

	/**
	 * Returns the first hit in getHierarchy order, so a superclass chain entry wins over an
	 * interface met later.
	 */
	private static String findInHierarchy(Class ownerClass, String suffix) {
		ArrayList hierarchy = getHierarchy(ownerClass);
		int count = hierarchy.size();
		for (int i = 0; i < count; i++) {
			String prefix = (String) hierarchy.get(i);
			String resolved = lookupName(prefix + suffix);
			if (resolved != null) {
				return resolved;
			}
		}
		return null;
	}

	/**
	 * Falls back to the internal slash form, e.g. java.lang.String becomes java/lang/String.
	 */
	private static String getMappedClassName(Class targetClass) {
		if (classNameOverrides.containsKey(targetClass)) {
			return (String) classNameOverrides.get(targetClass);
		}
		return targetClass.getName().replace('.', '/');
	}

	/**
	 * The returned list is the cached instance shared by all callers, so it must not be modified.
	 */
	private static ArrayList getHierarchy(Class startClass) {
		String className = startClass.getName();
		ArrayList cached = (ArrayList) hierarchyCache.get(className);
		if (cached != null) {
			return cached;
		}
		ArrayList result = new ArrayList();
		// The start class itself is not added; findInHierarchy covers it only because callers try
		// the owner's own key first.
		collectSupertypes(startClass, result, new ConcurrentHashMap());
		hierarchyCache.put(className, result);
		return result;
	}

	/**
	 * Depth-first preorder: for class C extends B implements I, with B extending Object, the
	 * result is [B, java/lang/Object, I]; interfaces of C come after B's whole chain.
	 */
	private static void collectSupertypes(Class current, ArrayList result, ConcurrentHashMap visited) {
		Class superClass = current.getSuperclass();
		// The visited map stops an interface reachable by two paths from being listed or walked
		// twice.
		if (superClass != null && !visited.containsKey(superClass)) {
			result.add(internalName(superClass));
			visited.put(superClass, superClass);
			collectSupertypes(superClass, result, visited);
		}
		Class[] interfaces = current.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			Class iface = interfaces[i];
			if (!visited.containsKey(iface)) {
				result.add(internalName(iface));
				visited.put(iface, iface);
				collectSupertypes(iface, result, visited);
			}
		}
	}

	private static String internalName(Class type) {
		return type.getName().replace('.', '/');
	}

	// Tables required for string obfuscator
	private static final String[] encodedStrings = new String[13];
	private static final String[] decodedStrings = new String[13];
	/**
	 * Decodes lazily and memoizes per slot, so each slot's work runs at most once unless two
	 * threads race, when both produce the same interned string; a tag giving a slot outside 0 to
	 * 12 throws ArrayIndexOutOfBoundsException.
	 */
	private static String decodeString(int stringTag, int decodeKey) {
		int slot = (stringTag ^ 22564) & 65535;
		if (decodedStrings[slot] == null) {
			char[] chars = encodedStrings[slot].toCharArray();
			int bias;
			// The bias comes from the low byte of the still-encoded first character, read before
			// any character is changed.
			switch (chars[0] & 255) {
			case 0:
				bias = 35;
				break;
			case 1:
				bias = 'e';
				break;
			case 2:
				bias = 238;
				break;
			case 3:
				bias = 220;
				break;
			case 4:
				bias = 140;
				break;
			case 5:
				bias = 219;
				break;
			case 6:
				bias = 200;
				break;
			case 7:
				bias = 168;
				break;
			case 8:
				bias = 29;
				break;
			case 9:
				bias = 130;
				break;
			case 10:
				bias = 2;
				break;
			case 11:
				bias = 217;
				break;
			case 12:
				bias = 'Q';
				break;
			case 13:
				bias = 'L';
				break;
			case 14:
				bias = 171;
				break;
			case 15:
				bias = 19;
				break;
			case 16:
				bias = 56;
				break;
			case 17:
				bias = 249;
				break;
			case 18:
				bias = 174;
				break;
			case 19:
				bias = 'H';
				break;
			case 20:
				bias = 'w';
				break;
			case 21:
				bias = 'i';
				break;
			case 22:
				bias = 177;
				break;
			case 23:
				bias = '\\';
				break;
			case 24:
				bias = 210;
				break;
			case 25:
				bias = 215;
				break;
			case 26:
				bias = '@';
				break;
			case 27:
				bias = 'j';
				break;
			case 28:
				bias = 231;
				break;
			case 29:
				bias = 'I';
				break;
			case 30:
				bias = 'z';
				break;
			case 31:
				bias = 'v';
				break;
			case 32:
				bias = 12;
				break;
			case 33:
				bias = 199;
				break;
			case 34:
				bias = 25;
				break;
			case 35:
				bias = 48;
				break;
			case 36:
				bias = 0;
				break;
			case 37:
				bias = 172;
				break;
			case 38:
				bias = 196;
				break;
			case 39:
				bias = 175;
				break;
			case 40:
				bias = 251;
				break;
			case 41:
				bias = 'h';
				break;
			case 42:
				bias = 'K';
				break;
			case 43:
				bias = 16;
				break;
			case 44:
				bias = 132;
				break;
			case 45:
				bias = 226;
				break;
			case 46:
				bias = 164;
				break;
			case 47:
				bias = 'a';
				break;
			case 48:
				bias = '\u007f';
				break;
			case 49:
				bias = 221;
				break;
			case 50:
				bias = 244;
				break;
			case 51:
				bias = 'u';
				break;
			case 52:
				bias = 242;
				break;
			case 53:
				bias = 142;
				break;
			case 54:
				bias = 3;
				break;
			case 55:
				bias = 193;
				break;
			case 56:
				bias = ':';
				break;
			case 57:
				bias = 253;
				break;
			case 58:
				bias = ')';
				break;
			case 59:
				bias = 170;
				break;
			case 60:
				bias = 146;
				break;
			case 61:
				bias = '-';
				break;
			case 62:
				bias = 139;
				break;
			case 63:
				bias = 147;
				break;
			case 64:
				bias = 15;
				break;
			case 65:
				bias = ',';
				break;
			case 66:
				bias = '9';
				break;
			case 67:
				bias = 7;
				break;
			case 68:
				bias = 155;
				break;
			case 69:
				bias = 197;
				break;
			case 70:
				bias = 'g';
				break;
			case 71:
				bias = 246;
				break;
			case 72:
				bias = '_';
				break;
			case 73:
				bias = 'x';
				break;
			case 74:
				bias = '\u0085';
				break;
			case 75:
				bias = ';';
				break;
			case 76:
				bias = 'm';
				break;
			case 77:
				bias = 165;
				break;
			case 78:
				bias = 156;
				break;
			case 79:
				bias = 227;
				break;
			case 80:
				bias = '\n';
				break;
			case 81:
				bias = 223;
				break;
			case 82:
				bias = 222;
				break;
			case 83:
				bias = '¶';
				break;
			case 84:
				bias = 131;
				break;
			case 85:
				bias = '?';
				break;
			case 86:
				bias = 'X';
				break;
			case 87:
				bias = 'n';
				break;
			case 88:
				bias = 1;
				break;
			case 89:
				bias = '*';
				break;
			case 90:
				bias = 255;
				break;
			case 91:
				bias = 143;
				break;
			case 92:
				bias = 'b';
				break;
			case 93:
				bias = 21;
				break;
			case 94:
				bias = 218;
				break;
			case 95:
				bias = 202;
				break;
			case 96:
				bias = 'S';
				break;
			case 97:
				bias = 250;
				break;
			case 98:
				bias = '(';
				break;
			case 99:
				bias = 189;
				break;
			case 100:
				bias = 153;
				break;
			case 101:
				bias = '´';
				break;
			case 102:
				bias = 173;
				break;
			case 103:
				bias = 129;
				break;
			case 104:
				bias = 8;
				break;
			case 105:
				bias = '.';
				break;
			case 106:
				bias = 't';
				break;
			case 107:
				bias = 209;
				break;
			case 108:
				bias = ']';
				break;
			case 109:
				bias = 185;
				break;
			case 110:
				bias = 'R';
				break;
			case 111:
				bias = 161;
				break;
			case 112:
				bias = 239;
				break;
			case 113:
				bias = '4';
				break;
			case 114:
				bias = 'Z';
				break;
			case 115:
				bias = 31;
				break;
			case 116:
				bias = 'W';
				break;
			case 117:
				bias = 'U';
				break;
			case 118:
				bias = '=';
				break;
			case 119:
				bias = '<';
				break;
			case 120:
				bias = '7';
				break;
			case 121:
				bias = 22;
				break;
			case 122:
				bias = '1';
				break;
			case 123:
				bias = 243;
				break;
			case 124:
				bias = 136;
				break;
			case 125:
				bias = ' ';
				break;
			case 126:
				bias = 214;
				break;
			case 127:
				bias = '\'';
				break;
			case 128:
				bias = 236;
				break;
			case 129:
				bias = 4;
				break;
			case 130:
				bias = 'l';
				break;
			case 131:
				bias = 228;
				break;
			case 132:
				bias = 'A';
				break;
			case 133:
				bias = 160;
				break;
			case 134:
				bias = 11;
				break;
			case 135:
				bias = 234;
				break;
			case 136:
				bias = 'G';
				break;
			case 137:
				bias = 203;
				break;
			case 138:
				bias = 'o';
				break;
			case 139:
				bias = 248;
				break;
			case 140:
				bias = 30;
				break;
			case 141:
				bias = 183;
				break;
			case 142:
				bias = 154;
				break;
			case 143:
				bias = '{';
				break;
			case 144:
				bias = 'p';
				break;
			case 145:
				bias = 'd';
				break;
			case 146:
				bias = 191;
				break;
			case 147:
				bias = 204;
				break;
			case 148:
				bias = '5';
				break;
			case 149:
				bias = 151;
				break;
			case 150:
				bias = 148;
				break;
			case 151:
				bias = '>';
				break;
			case 152:
				bias = '$';
				break;
			case 153:
				bias = 150;
				break;
			case 154:
				bias = 138;
				break;
			case 155:
				bias = 178;
				break;
			case 156:
				bias = 159;
				break;
			case 157:
				bias = 'B';
				break;
			case 158:
				bias = 166;
				break;
			case 159:
				bias = '+';
				break;
			case 160:
				bias = 'M';
				break;
			case 161:
				bias = 9;
				break;
			case 162:
				bias = '^';
				break;
			case 163:
				bias = 167;
				break;
			case 164:
				bias = 184;
				break;
			case 165:
				bias = '~';
				break;
			case 166:
				bias = 179;
				break;
			case 167:
				bias = 141;
				break;
			case 168:
				bias = 18;
				break;
			case 169:
				bias = 152;
				break;
			case 170:
				bias = 'Y';
				break;
			case 171:
				bias = 194;
				break;
			case 172:
				bias = 254;
				break;
			case 173:
				bias = '2';
				break;
			case 174:
				bias = 232;
				break;
			case 175:
				bias = 'F';
				break;
			case 176:
				bias = '[';
				break;
			case 177:
				bias = '!';
				break;
			case 178:
				bias = '3';
				break;
			case 179:
				bias = 190;
				break;
			case 180:
				bias = 6;
				break;
			case 181:
				bias = 24;
				break;
			case 182:
				bias = 'E';
				break;
			case 183:
				bias = 230;
				break;
			case 184:
				bias = 241;
				break;
			case 185:
				bias = 198;
				break;
			case 186:
				bias = 'N';
				break;
			case 187:
				bias = 27;
				break;
			case 188:
				bias = '6';
				break;
			case 189:
				bias = 134;
				break;
			case 190:
				bias = 'r';
				break;
			case 191:
				bias = 187;
				break;
			case 192:
				bias = 162;
				break;
			case 193:
				bias = 'f';
				break;
			case 194:
				bias = 5;
				break;
			case 195:
				bias = 23;
				break;
			case 196:
				bias = 14;
				break;
			case 197:
				bias = 186;
				break;
			case 198:
				bias = 233;
				break;
			case 199:
				bias = 192;
				break;
			case 200:
				bias = 213;
				break;
			case 201:
				bias = 188;
				break;
			case 202:
				bias = 247;
				break;
			case 203:
				bias = 208;
				break;
			case 204:
				bias = 206;
				break;
			case 205:
				bias = 216;
				break;
			case 206:
				bias = 169;
				break;
			case 207:
				bias = 245;
				break;
			case 208:
				bias = 137;
				break;
			case 209:
				bias = 'q';
				break;
			case 210:
				bias = 17;
				break;
			case 211:
				bias = 235;
				break;
			case 212:
				bias = '/';
				break;
			case 213:
				bias = '&';
				break;
			case 214:
				bias = 'k';
				break;
			case 215:
				bias = 181;
				break;
			case 216:
				bias = 163;
				break;
			case 217:
				bias = 28;
				break;
			case 218:
				bias = 225;
				break;
			case 219:
				bias = 'V';
				break;
			case 220:
				bias = 20;
				break;
			case 221:
				bias = 237;
				break;
			case 222:
				bias = 13;
				break;
			case 223:
				bias = '\u0087';
				break;
			case 224:
				bias = 'D';
				break;
			case 225:
				bias = 'P';
				break;
			case 226:
				bias = 'c';
				break;
			case 227:
				bias = 207;
				break;
			case 228:
				bias = '`';
				break;
			case 229:
				bias = 212;
				break;
			case 230:
				bias = 158;
				break;
			case 231:
				bias = 'T';
				break;
			case 232:
				bias = 'O';
				break;
			case 233:
				bias = '%';
				break;
			case 234:
				bias = 195;
				break;
			case 235:
				bias = 252;
				break;
			case 236:
				bias = '\u009d';
				break;
			case 237:
				bias = 'C';
				break;
			case 238:
				bias = 229;
				break;
			case 239:
				bias = 224;
				break;
			case 240:
				bias = 176;
				break;
			case 241:
				bias = 144;
				break;
			case 242:
				bias = 145;
				break;
			case 243:
				bias = '"';
				break;
			case 244:
				bias = 128;
				break;
			case 245:
				bias = '|';
				break;
			case 246:
				bias = 'É';
				break;
			case 247:
				bias = 'Í';
				break;
			case 248:
				bias = '}';
				break;
			case 249:
				bias = 26;
				break;
			case 250:
				bias = 149;
				break;
			case 251:
				bias = 's';
				break;
			case 252:
				bias = 'ð';
				break;
			case 253:
				bias = 'Ó';
				break;
			case 254:
				bias = 'y';
				break;
			default:
				bias = 'J';
				break;
			}
			int keyLow = bias;
			// Both starting keys are a byte of decodeKey minus bias, wrapped into 0 to 255; for
			// key 3252 (0x0CB4) and a bias of 200, low gives 180-200+256=236 and high gives
			// 12-200+256=68.
			int loIndex = decodeKey & 255;
			loIndex -= keyLow;
			if (loIndex < 0) {
				loIndex += 256;
			}
			int hiIndex = decodeKey & '\uffff';
			hiIndex >>>= 8;
			hiIndex -= keyLow;
			if (hiIndex < 0) {
				hiIndex += 256;
			}
			// Even and odd positions use separate rolling keys, each fed back from the decoded char.
			for (int pos = 0; pos < chars.length; pos++) {
				if (pos % 2 == 0) {
					chars[pos] ^= (char) loIndex;
					// Masked to 8 bits on the next line, this is an 8-bit rotate right by 3, e.g.
					// 1 becomes 32; the new key then mixes in the character just decoded.
					loIndex = loIndex >>> 3 | loIndex << 5;
					loIndex = (chars[pos] ^ (char) loIndex) & 255;
				} else {
					chars[pos] ^= (char) hiIndex;
					hiIndex = hiIndex >>> 3 | hiIndex << 5;
					hiIndex = (chars[pos] ^ (char) hiIndex) & 255;
				}
			}
			// Interning means repeated calls and equal decoded strings return the same instance.
			decodedStrings[slot] = new String(chars).intern();
		}
		return decodedStrings[slot];
	}
}
