/*
 * Extends org.json's JSONObject so that reading an absent key returns a default instead of
 * throwing. Strings and arrays default to null, numbers to 0 and booleans to false. Each array
 * getter copies a JSON array into a Java array element by element. The has() check tests only
 * presence, so a key holding a value of the wrong type still throws JSONException from the parent
 * getter.
 */
package rogo.iot.module.rogocore.basesdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjReaderUtil extends JSONObject {

  public JsonObjReaderUtil(String jsonStr) throws JSONException {
    super(jsonStr);
  }

  public String[] getStringArrays(String key) {
    if (!this.has(key)) {
      // An absent key gives null, not an empty array, so callers must tell missing from empty; a
      // present non-array value throws from getJSONArray.
      return null;
    } else {
      JSONArray array = this.getJSONArray(key);

      String[] strings = new String[array.length()];

      for (int i = 0; i < array.length(); i++) {
        strings[i] = array.getString(i);
      }

      return strings;
    }
  }

  public int[] getIntArrays(String key) {
    if (!this.has(key)) {
      return null;
    } else {
      JSONArray array = this.getJSONArray(key);

      int[] intArr = new int[array.length()];

      for (int i = 0; i < array.length(); i++) {
        intArr[i] = array.getInt(i);
      }

      return intArr;
    }
  }

  public long[] getLongArrays(String key) {
    if (!this.has(key)) {
      return null;
    } else {
      JSONArray array = this.getJSONArray(key);

      long[] longArr = new long[array.length()];

      for (int i = 0; i < array.length(); i++) {
        longArr[i] = array.getLong(i);
      }

      return longArr;
    }
  }

  public byte[] getByteArrays(String key) {
    if (!this.has(key)) {
      return null;
    } else {
      JSONArray array = this.getJSONArray(key);

      byte[] byteArr = new byte[array.length()];

      for (int i = 0; i < array.length(); i++) {
        // Each number is masked to its low 8 bits, so 255 becomes the byte -1 and 256 becomes 0.
        byteArr[i] = getUByte(array.getInt(i));
      }

      return byteArr;
    }
  }

  private byte getUByte(int value) {
    return (byte) (value & 0xFF);
  }

  @Override
  public boolean getBoolean(String key) throws JSONException {
    if (this.has(key)) {
      return super.getBoolean(key);
    } else {
      return false;
    }
  }

  @Override
  public double getDouble(String key) throws JSONException {
    if (this.has(key)) {
      return super.getDouble(key);
    } else {
      return 0.0D;
    }
  }

  @Override
  public float getFloat(String key) throws JSONException {
    if (this.has(key)) {
      return super.getFloat(key);
    } else {
      return 0.0F;
    }
  }

  @Override
  public int getInt(String key) throws JSONException {
    if (this.has(key)) {
      return super.getInt(key);
    } else {
      // A missing key and a stored 0 both return 0 here, so callers cannot tell them apart.
      return 0;
    }
  }

  @Override
  public long getLong(String key) throws JSONException {
    if (this.has(key)) {
      return super.getLong(key);
    } else {
      return 0;
    }
  }

  @Override
  public String getString(String key) throws JSONException {
    if (this.has(key)) {
      return super.getString(key);
    } else {
      // Unlike the number getters, an absent key yields null, so callers must null-check before
      // using the string.
      return null;
    }
  }

}
