package run.halo.maxkb;

import org.springframework.web.reactive.function.client.WebClient;

import run.halo.maxkb.record.BaseSetting;
import run.halo.maxkb.record.DisplaySetting;
import run.halo.maxkb.record.SyncSetting;

/**
 * Holds the current MaxKB settings, token and WebClient. The getters return cached values and do
 * not fetch anything.
 */
public interface MaxKBConfigGetter {
    /**
     * 获取可用的 token
     *
     * 在 onPluginStartedEvent、onPluginConfigUpdatedEvent、onMaxKBReLoginEvent 事件处及请求返回 4xx 时重新登录赋值。
     * @return token
     */
    String getAvailableToken();

    /**
     * 获取临时 WebClient
     *
     * 当新 MaxKB 配置、检测 MaxKB 配置时使用
     * @param baseURL 目标主机地址
     * @param token MaxKB JWT Token
     * @return WebClient
     */
    WebClient getTempWebClient(String baseURL, String token);

    /**
     * 获取可用的 WebClient
     *
     * 在 onPluginStartedEvent、onPluginConfigUpdatedEvent 事件处赋值。
     * @return WebClient
     */
    WebClient getAvailableWebClient();

    BaseSetting getBaseConfig();

    SyncSetting getSyncSetting();

    DisplaySetting getDisplaySetting();
}
