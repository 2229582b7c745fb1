import java.io.DataInputStream;

/**
 * The game's translatable string table. Strings are loaded once from a
 * resource stream into an indexed array; values may contain the literal
 * substitution token "%U", which getFormatted/substituteAll replace in order.
 */
public final class StringTable {
    public static String[] strings;

    public static final void load(DataInputStream stream) {
        try {
            // The stream starts with an int count, followed by that many UTF strings.
            StringTable.strings = new String[stream.readInt()];
            int count = StringTable.strings.length;

            for (int i = 0; i < count; ++i) {
                StringTable.strings[i] = stream.readUTF();
            }

            String[] versionArgs = new String[] {
                GameEngine.readProperty("MIDlet-Version"),
                String.valueOf(181),
                "20061003:1049",
                "$Name: DEER2_20061003-1049_J $"
            };
            // Entry 34 has its %U tokens replaced in place with these four version values, in
            // order.
            StringTable.strings[34] = getFormatted(34, versionArgs);
        } catch (Exception e) {
            // Swallow load errors; the caller proceeds with whatever loaded.
        }
    }

    public static final String getString(int index) {
        String result = null;
        if (index >= 0) {
            // An index out of range returns null, and getFormatted would then fail on new
            // String(null).
            if (index < StringTable.strings.length)
                result = StringTable.strings[index];
        }
        return result;
    }

    public static final String getFormatted(int index, String[] args) {
        String base = new String(StringTable.getString(index));
        base = substituteAll(base, args);
        return base;
    }

    public static final String substituteAll(String template, String[] args) {
        int len = args.length;

        for (int i = 0; i < len; ++i) {
            // Each pass replaces the first remaining %U, so arguments fill tokens from left to
            // right; extra arguments are ignored and extra tokens are left as they are.
            int pos = template.indexOf("%U");
            if (pos != -1) {
                template = new StringBuffer().append(template.substring(0, pos)).append(args[i]).append(template.substring(pos + 2)).toString();
            }
        }

        return template;
    }

    public static final String substituteOne(String template, String arg) {
        return substituteAll(template, new String[] { arg });
    }
}
