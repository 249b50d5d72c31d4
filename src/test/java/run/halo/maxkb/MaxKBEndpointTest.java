package run.halo.maxkb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.maxkb.record.ListItemDto;

class MaxKBEndpointTest extends PluginTestSupport {

    String post(String path, Map<String, String> body) {
        return call(HttpMethod.POST, path, body);
    }

    Map<String, String> account(String password) {
        return Map.of("host", "http://127.0.0.1:" + maxkb.port(), "username", "admin",
            "password", password);
    }

    /**
     * Requires status 200, then parses what follows "200 " as a JSON list of ListItemDto.
     */
    List<ListItemDto> items(String answer) {
        assertTrue(answer.startsWith("200 "), answer);
        return JsonUtils.jsonToObject(answer.substring(4), new TypeReference<>() {
        });
    }

    @Test
    void verifyAccountAnswersTokenOrTheReasonItFailed() {
        // A good login answers 200 and a 36-character token of hex digits and dashes, the form of
        // a UUID.
        assertTrue(post("verify-account", account("MaxKB@123")).matches("200 [0-9a-f-]{36}"));

        var wrongPassword = post("verify-account", account("wrong"));
        // A wrong password answers 400, with the reason text in the body.
        assertTrue(wrongPassword.startsWith("400 "), wrongPassword);
        assertTrue(wrongPassword.contains("用户名或者密码不正确"), wrongPassword);

        var noHost = post("verify-account", Map.of("host", "", "username", "admin",
            "password", "MaxKB@123"));
        // A blank host is refused with 400 too, and its own reason, in the body.
        assertTrue(noHost.startsWith("400 "), noHost);
        assertTrue(noHost.contains("MaxKB 地址不能为空"), noHost);
    }

    @Test
    void appListAnswersTheApplications() {
        var apps = items(post("app-list", account("MaxKB@123")));
        assertEquals(List.of("app-blog", "app-help"), apps.stream().map(ListItemDto::getKey).toList());
        assertEquals(List.of("app-blog", "app-help"),
            apps.stream().map(ListItemDto::getValue).toList());
        assertEquals(List.of("Blog assistant", "Help desk"),
            apps.stream().map(ListItemDto::getLabel).toList());
    }

    @Test
    void datasetListAnswersTheApplicationsDatasetsOfTypeZeroOnly() {
        var request = new HashMap<>(account("MaxKB@123"));
        request.put("app", "app-blog");
        var datasets = items(post("dataset-list", request));
        // Exactly one dataset of app-blog comes back; its value is the dataset id and its label
        // the name.
        assertEquals(1, datasets.size());
        assertEquals("dataset-posts", datasets.get(0).getValue());
        assertEquals("Posts", datasets.get(0).getLabel());
    }
}
