/*
 * Round-trips Gson JSON trees through JsonTypeAdapters. write sends an element through a
 * JsonWriter over the writer that asWriter makes of a StringBuilder, and read parses it back into
 * an equal element. Empty input must give JsonNull, while input cut off inside an object must
 * throw JsonSyntaxException.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.StringReader;

public class JsonTypeAdaptersTest {

    private static JsonElement read(String json) {
        return JsonTypeAdapters.read(new JsonReader(new StringReader(json)));
    }

    @Test
    public void anElementWrittenToAnAppendableIsReadBack() throws Exception {
        // Covers an object, a string, an array and integer, fractional, boolean and null values.
        JsonElement element = JsonParser.parseString("{\"name\":\"scan\",\"hits\":[1,2.5,true,null]}");
        StringBuilder text = new StringBuilder();
        JsonTypeAdapters.write(element, new JsonWriter(JsonTypeAdapters.asWriter(text)));

        // Gson elements compare by content, so equality means the round trip lost nothing.
        assertEquals(element, read(text.toString()));
    }

    @Test
    public void emptyInputIsJsonNullAndCutOffInputIsASyntaxError() {
        assertSame(JsonNull.INSTANCE, read(""));
        try {
            read("{\"name\":");
            // Reached only if read did not throw; an AssertionError is not caught by the catch
            // below.
            throw new AssertionError("cut-off input was accepted");
        } catch (JsonSyntaxException expected) {
        }
    }
}
