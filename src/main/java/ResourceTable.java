import java.io.InputStream;
import java.util.Hashtable;

//a simple system to allow for internationalization
//so we can translate resources strings and change or localize them

public class ResourceTable {

    private Hashtable entries;
    private String resourcePath;

    public ResourceTable(String bundleName) {
        // load the bundle contents
        this.resourcePath = bundleName;

        int count = 12 - 0;

        load(bundleName);
    }

    //load requested string
    public String getString(String key) {
        // Keys are matched in lower case, so lookups ignore case.
        String s = lookup(key.toLowerCase());

        if (s != null) {
            return s;
        }
        // Missing keys return null, and callers such as Medal use the result directly.
        return null; //this is bad. A null string will crash
    }

    //get a comma-separated array of integers, like (5,1,3,0)
    public int[] getIntArray(String key) {
        //subroutine: divide a string into an array
        String[] strings = getStringArray(key);
        int[] ints = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            ints[i] = Integer.parseInt(strings[i]);
        }
        return ints;
    }

    // load strings that are comma-separated
    public String[] getStringArray(String key) {
        // Splits on commas with no trimming; a trailing comma leaves the last slot null.
        String s = lookup(key.toLowerCase());
        int commaCount = 0;
        if (s != null) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == ',') {
                    commaCount++;
                }
            }
            String[] strings = new String[commaCount + 1];
            int previousComma = 0;
            int cIndex = 0;
            for (int c = 0; c < s.length(); c++) {
                if (s.charAt(c) == ',') {
                    strings[cIndex] = s.substring(previousComma, c);
                    cIndex++;
                    previousComma = c + 1;
                } else if (cIndex == commaCount) {
                    strings[cIndex] = s.substring(previousComma, s.length());
                    break;
                }
            }

            return strings;
        }
        // A missing key gives the single value "-1", which getIntArray parses as one element.
        return new String[]{"-1"}; //this is bad. The array will be wrong size
    }

    //string lookup
    private String lookup(String key) {
        // if the table doesn't exist then load it
        if (entries == null) {
            load(resourcePath);
        }
        // lookup by key
        String result = (String) entries.get(key.toLowerCase());
        return result;
    }

    //load int
    public int getInt(String key) {
        String s = lookup(key.toLowerCase());
        // Returns -1 when the key is missing; a value that is not a number throws
        // NumberFormatException.
        int i = -1;
        if (s != null) {
            i = Integer.parseInt(s);
        }
        return i;
    }

    // Load resource table contents. Reads in a text file.
    // Ignore lines starting with '#'
    // match key=value tokens
    public void load(String bundleName) {
        // Clears old entries first, so a failed load leaves an empty table instead of stale
        // values.
        entries = new Hashtable();
        InputStream is = null;
        try {
            // load the file into the inputstream
            is = getClass().getResourceAsStream(bundleName);

            boolean done = false;
            // read the file contents
            byte byteRead[] = new byte[1];
            StringBuffer inputText = new StringBuffer();
            while (!done) {
                // Reads one byte at a time, and a line ends at '\n'.
                int r = (is.read(byteRead));
                if (r == -1 && inputText.length() > 0) {
                    // The end of the file ends a last line that has no '\n' after it.
                    r = 1;
                    byteRead[0] = '\n';
                }
                if (r == -1) {
                    done = true;
                } else {
                    if (byteRead[0] == '\n') {
                        String ignoreHelper = inputText.toString().trim(); //evaluate this to decide
                        StringBuffer newLetters = new StringBuffer("");
                        char[] chars = new char[ignoreHelper.length()];
                        byte[] bytes = new byte[ignoreHelper.length()];
                        ignoreHelper.getChars(0, ignoreHelper.length(), chars, 0);
                        for (int i = 0; i < chars.length; i++) {
                            bytes[i] = (byte) chars[i];
                        }
                        try {
                            // combine each pair of bytes into one little-endian character
                            for (int i = 0; i < bytes.length;) {
                                int lsb = (int) bytes[i++];
                                int msb = 0;
                                if (i < bytes.length) {
                                    msb = (int) bytes[i++];
                                }
                                // Bytes are signed in Java, so 256 is added to get 0..255 before
                                // combining.
                                if (lsb < 0) {
                                    lsb += 256;
                                }
                                if (msb < 0) {
                                    msb += 256;
                                }
                                msb <<= 8;
                                char newCharacter = (char) (lsb + msb);
                                newLetters.append(newCharacter);
                            }
                            ignoreHelper = null;
                            ignoreHelper = newLetters.toString();
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        //if the string starts with "#", it is a comment.
                        // ignore it.
                        if (!ignoreHelper.startsWith("#")) {
                            // The length and '=' checks skip blank lines and lines that hold no
                            // key.
                            if (newLetters.length() > 2 && ignoreHelper.indexOf('=') != -1)
                            {
                                //this is a valid data field. Load it into the resource table
                                String key = ignoreHelper.substring(0, ignoreHelper.indexOf('=')).trim().toLowerCase();
                                String value = ignoreHelper.substring(ignoreHelper.indexOf('=') + 1).trim();

                                //save the key/value in the hashtable
                                entries.put(key, value);
                            }
                        }
                        inputText.setLength(0); //go to a fresh line, starting from position 0
                    } else {
                        inputText.append((char) byteRead[0]);
                    }
                }
            }
        } // handle and report exceptions
        catch (Exception e) {
            System.out.println("Error loading " + bundleName + e);
        } finally {
            // rudimentary exception handling.
            try {
                // If the resource is missing, is is null and close throws, which the catch below
                // prints.
                is.close();
            } catch (Exception e2) {
                System.out.println("Error closing " + bundleName + e2);
            }
        }
    }

}
