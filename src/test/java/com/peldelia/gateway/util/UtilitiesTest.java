/*
 * Unit tests for helpers that plug-ins call: XML and JSON conversion, reads and edits by XPath and
 * JSONPath, rewriting the Redis password in yml and properties files, wildcard path matching, and
 * reading a request body that arrives in chunks. No Spring context is started; the exchange is
 * mocked.
 */
package com.peldelia.gateway.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Flux;

/**
 * Job 20: the utilities that plug-ins call.
 */
class UtilitiesTest {

    /**
     * Parses anew on every call, so each edit below starts from the same tree: a=1 and b
     * containing c=2.
     */
    private static Document xml() throws DocumentException {
        return XmlJsonUtil.readDocument("<root><a>1</a><b><c>2</c></b></root>");
    }

    @Test
    void xmlJsonConversionAndPathEdits() throws DocumentException {
        // The single top-level JSON key becomes the root element and nested objects become nested
        // elements; xmlToJson turns this document back into the same JSON, with values as strings.
        assertThat(XmlJsonUtil.jsonToXml(XmlJsonUtil.readJson("{\"root\":{\"a\":\"1\",\"b\":{\"c\":\"2\"}}}")))
            .isEqualTo("<root><a>1</a><b><c>2</c></b></root>");
        assertThat(XmlJsonUtil.xmlToJson(xml())).isEqualTo("{\"root\":{\"a\":\"1\",\"b\":{\"c\":\"2\"}}}");
        assertThat(XmlJsonUtil.getXmlValueByXpath(xml(), "/root/b/c")).isEqualTo("2");

        String list = "{\"list\":[{\"a\":\"1\"},{\"a\":\"2\"}]}";
        // [*] applies the edit to every list element, so both a values become "9".
        assertThat(XmlJsonUtil.replaceOldJsonByJsonPathBatch(XmlJsonUtil.readJson(list), "$.list[*].a", "9").toJSONString())
            .isEqualTo("{\"list\":[{\"a\":\"9\"},{\"a\":\"9\"}]}");
        // Adds key b to each element while keeping a.
        assertThat(XmlJsonUtil.addNewKeyJsonPathBatch(XmlJsonUtil.readJson(list), "$.list[*].b", "7").toJSONString())
            .isEqualTo("{\"list\":[{\"a\":\"1\",\"b\":\"7\"},{\"a\":\"2\",\"b\":\"7\"}]}");
        // Removing the only key leaves empty objects, not missing elements.
        assertThat(XmlJsonUtil.deleteOldKeyJsonPathBatch(XmlJsonUtil.readJson(list), "$.list[*].a").toJSONString())
            .isEqualTo("{\"list\":[{},{}]}");

        // The missing d is created under the existing b, after c.
        assertThat(XmlJsonUtil.addToXmlByXpath(xml(), "/root/b/d", "7").getRootElement().asXML())
            .isEqualTo("<root><a>1</a><b><c>2</c><d>7</d></b></root>");
        assertThat(XmlJsonUtil.deleteFromXmlByXpath(xml(), "/root/a").getRootElement().asXML()).isEqualTo("<root><b><c>2</c></b></root>");
        // With no new path, only the text of /root/a changes, from 1 to 5.
        assertThat(XmlJsonUtil.replaceXmlByXpath(xml(), "/root/a", null, "5").getRootElement().asXML())
            .isEqualTo("<root><a>5</a><b><c>2</c></b></root>");
    }

    @Test
    void jsonPathBatchEditsKeepOtherKeysAndReachTopLevelArrays() {
        String multi = "{\"id\":\"x\",\"list\":[{\"a\":\"1\"}],\"n\":\"2\"}";
        // Compared as parsed JSON, so key order does not matter; id and n must survive each batch
        // edit.
        assertThat(XmlJsonUtil.addNewKeyJsonPathBatch(XmlJsonUtil.readJson(multi), "$.list[*].b", "7"))
            .isEqualTo(XmlJsonUtil.readJson("{\"id\":\"x\",\"list\":[{\"a\":\"1\",\"b\":\"7\"}],\"n\":\"2\"}"));
        assertThat(XmlJsonUtil.replaceOldJsonByJsonPathBatch(XmlJsonUtil.readJson(multi), "$.list[*].a", "9"))
            .isEqualTo(XmlJsonUtil.readJson("{\"id\":\"x\",\"list\":[{\"a\":\"9\"}],\"n\":\"2\"}"));
        assertThat(XmlJsonUtil.deleteOldKeyJsonPathBatch(XmlJsonUtil.readJson(multi), "$.list[*].a"))
            .isEqualTo(XmlJsonUtil.readJson("{\"id\":\"x\",\"list\":[{}],\"n\":\"2\"}"));

        String top = "[{\"a\":\"1\"},{\"a\":\"2\"}]";
        // $[*] reaches elements of an array at the top level, not only under a key.
        assertThat(XmlJsonUtil.deleteOldKeyJsonPathBatch(XmlJsonUtil.readJson(top), "$[*].a").toJSONString()).isEqualTo("[{},{}]");
        assertThat(XmlJsonUtil.replaceOldJsonByJsonPathBatch(XmlJsonUtil.readJson(top), "$[*].a", "9").toJSONString())
            .isEqualTo("[{\"a\":\"9\"},{\"a\":\"9\"}]");
        // Renames a to b with the new value: each {"a":"1"} becomes {"b":"9"}.
        assertThat(XmlJsonUtil.replaceOldJsonByAndNewKeyJsonPathBatch(XmlJsonUtil.readJson(top), "$[*].a", "$[*].b", "9").toJSONString())
            .isEqualTo("[{\"b\":\"9\"},{\"b\":\"9\"}]");
    }

    @Test
    void conversionsOfNullsScalarArraysAndMissingPaths() {
        // A JSON null becomes an empty element.
        assertThat(XmlJsonUtil.jsonToXml(XmlJsonUtil.readJson("{\"a\":null}"))).isEqualTo("<a></a>");
        // An array of scalars at the top level gives one root element per item, without a wrapper.
        assertThat(XmlJsonUtil.jsonToXml(XmlJsonUtil.readJson("[\"1\",\"2\"]"))).isEqualTo("<root>1</root><root>2</root>");
        // A path that does not exist yields null rather than an exception.
        assertThat(XmlJsonUtil.getJsonValueByJsonPath(XmlJsonUtil.readJson("{\"a\":\"1\"}"), "$.b")).isNull();
    }

    @Test
    void xpathSelectionsAndEditsWithNamespacesAndMissingSteps() throws DocumentException {
        Document ns = XmlJsonUtil.readDocument("<root><p:a xmlns:p=\"urn:p\">1</p:a></root>");
        // The prefix p resolves through the namespace declared on the element itself; a missing
        // p:b gives null from both the element and the document.
        assertThat(XmlJsonUtil.getXmlValueByXpath(ns.getRootElement(), "/root/p:a")).isEqualTo("1");
        assertThat(XmlJsonUtil.getXmlValueByXpath(ns.getRootElement(), "/root/p:b")).isNull();
        assertThat(XmlJsonUtil.getXmlValueByXpath(ns, "/root/p:b")).isNull();
        assertThat(XmlJsonUtil.getXmlValuesByXpath(ns.getRootElement(), "/root/p:a")).hasSize(1);
        assertThat(XmlJsonUtil.newValueIsHasChild(xml(), "/root/x")).isFalse();
        assertThat(XmlJsonUtil.newValueIsHasChild(ns, "/root/p:b")).isFalse();

        Document child = XmlJsonUtil.readDocument("<c>x</c>");
        // The missing p:b is created in namespace p under p:a, after its text 1, and the given
        // element c is placed inside it.
        assertThat(XmlJsonUtil.addHasChildToXmlByXpath(ns, "/root/p:a/p:b", Arrays.asList(child.getRootElement())).getRootElement().asXML())
            .isEqualTo("<root><p:a xmlns:p=\"urn:p\">1<p:b><c>x</c></p:b></p:a></root>");

        // With a new path and no value, a's text moves: a is removed and the missing d and e are
        // created to hold 1.
        assertThat(XmlJsonUtil.replaceXmlByXpath(xml(), "/root/a", "/root/b/d/e", null).getRootElement().asXML())
            .isEqualTo("<root><b><c>2</c><d><e>1</e></d></b></root>");
        Document twoParents = XmlJsonUtil.readDocument("<root><a>1</a><b/><b/></root>");
        // When the new path's parent matches two b elements, each one receives its own e with 1.
        assertThat(XmlJsonUtil.replaceXmlByXpath(twoParents, "/root/a", "/root/b/e", null).getRootElement().asXML())
            .isEqualTo("<root><b><e>1</e></b><b><e>1</e></b></root>");
    }

    @Test
    void passwordsAreReplacedInYamlAndPropertiesAndPathsMatch(@TempDir Path dir) throws IOException {
        Path yml = dir.resolve("application.yml");
        Files.write(yml, "spring:\n  redis:\n    password: old\n    host: h\n".getBytes());
        // Only the password value changes; the other keys stay as written.
        CustomEncryptPasswordUtil.encryptRedisYaml(yml.toString(), "new");
        assertThat(new String(Files.readAllBytes(yml))).contains("password: new").contains("host: h");

        Path properties = dir.resolve("application.properties");
        Files.write(properties, "spring.redis.password=old\nspring.redis.host=h\n".getBytes());
        CustomEncryptPasswordUtil.encryptRedis(properties.toString(), "new");
        assertThat(new String(Files.readAllBytes(properties))).contains("spring.redis.password=new").contains("spring.redis.host=h");

        assertThat(PathUtils.isValidPath(Arrays.asList("/api/**"), "/api/menu/1")).isTrue();
        assertThat(PathUtils.isValidPath(Arrays.asList("/api/**", "/exact"), "/oth/menu")).isFalse();
        // One trailing slash is removed.
        assertThat(CommUtils.removeLastSlash("/a/b/")).isEqualTo("/a/b");
        assertThat(CommUtils.getMethodByCode("2")).isEqualTo("POST");
    }

    @Test
    void aPathShorterThanTheWildcardRuleDoesNotMatch() {
        // The rule's prefix is longer than the path itself; the result must be false.
        assertThat(PathUtils.isValidPath(Arrays.asList("/gateway/system/**"), "/gw")).isFalse();
    }

    @Test
    void aBodyInSeveralChunksIsReadWhole() {
        DefaultDataBufferFactory factory = new DefaultDataBufferFactory();
        // The body arrives as two buffers that split the JSON mid-value; getBodyContent must join
        // them into {"a":1}.
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.post("/x")
            .body(Flux.just(factory.wrap("{\"a\":".getBytes()), factory.wrap("1}".getBytes()))));
        assertThat(CommUtils.getBodyContent(exchange)).isEqualTo("{\"a\":1}");
    }
}
