/*
 * Checks JsonUtils under Robolectric in three ways: a full update-info answer is parsed into
 * ApkInfo, including its header object as a map; a JSON object is flattened to a map of strings;
 * and text is turned into a JSONObject, or null when it is not JSON.
 */
package app.download.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdatro.downloader.bean.ApkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void parsesTheApiAnswer() {
        ApkInfo info = JsonUtils.parseObject("{\"isStop\":true,\"msg\":\"m\",\"fileName\":\"a.apk\",\"fileSizeNum\":5,"
                + "\"url\":\"http://h/a.apk\",\"header\":{\"k\":\"v\"}}", ApkInfo.class);
        assertTrue(info.isStop);
        assertEquals("m", info.msg);
        assertEquals("a.apk", info.fileName);
        assertEquals(5, info.fileSizeNum);
        assertEquals("http://h/a.apk", info.url);
        assertEquals(Map.of("k", "v"), info.header);
    }

    @Test
    public void parsesAStringMap() {
        // The number 1 comes back as the string "1", so parseStringMap turns non-string values
        // into strings.
        assertEquals(Map.of("a", "1", "b", "x"), JsonUtils.parseStringMap("{\"a\":1,\"b\":\"x\"}"));
    }

    @Test
    public void parsesAJsonObjectOrGivesNull() throws Exception {
        assertEquals("v", JsonUtils.parseJsonObject("{\"k\":\"v\"}").getString("k"));
        // Invalid text gives null rather than an exception.
        assertNull(JsonUtils.parseJsonObject("not json"));
    }
}
