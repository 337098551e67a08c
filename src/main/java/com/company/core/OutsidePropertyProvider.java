/*
 * Serves settings read from custom-config.xml through a static map shared by all callers; the file
 * lives in the repository's ProductData folder, or in the working directory for stream
 * repositories. Each getConfigs call checks the file's modification time and reloads only when it
 * is newer than the last load. A missing file is first created from a classpath template, and a
 * failed load leaves the earlier data in place. Typed key-value settings merge into one map under
 * the custom-config key, and the check.generated.id flag is moved out of the auto-options
 * properties file before it is read.
 */
package com.company.core;

import com.company.core.data.SessionFactory;
import com.company.core.data.SimulatorSkippedItems;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;

import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class OutsidePropertyProvider {
    public static final String NODE_IGNORE_V3_MIGRATION_JOB_NAME = "ignore-v3-migration-job-name";

    public static final String NODE_FAILED_CBT_JOB_NAME = "failed-cbt-job-name";

    public static final String NODE_STUCK_CBT_JOB_NAME = "stuck-cbt-job-name";

    public static final String NODE_CUSTOM_CONFIG = "custom-config";

    public static final String NODE_SIMULATOR = "simulator";

    public static final String CHECK_GENERATED_ID = "check.generated.id";

    public static final String OUTSIDE_CONFIG_FILE_NAME = "custom-config.xml";

    /**
     * Maps node name to parsed entries; the same map object is handed to callers and updated in
     * place on reload.
     */
    private static final ConcurrentMap<String, List<?>> CONFIGS = new ConcurrentHashMap<>();

    /**
     * Modification time in milliseconds of the last loaded file; 0 means nothing has loaded yet,
     * which only changes the log wording.
     */
    private static final AtomicLong LAST_FILE_TIME = new AtomicLong(0);

    public static Map<String, List<?>> getConfigs(SessionFactory<?, ?> sessionFactory) {
        String path = RepositoryUtil.getRepositoryPath(sessionFactory);
        File file = new File(String.join("/", path, "ProductData", OUTSIDE_CONFIG_FILE_NAME));
        boolean stream = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory);
        if (stream) {
            file = new File(OUTSIDE_CONFIG_FILE_NAME);
        }
        try {
            // The template is copied only when the file is missing; an existing file is never
            // overwritten here.
            if (!file.exists()) {
                InputStream is = OutsidePropertyProvider.class.getClassLoader().getResourceAsStream("com/company/core/custom-config.template.xml");
                FileUtils.writeTo(file, is);
                ApplicationContextProvider.getDefaultLogger().info("Create default custom config file \"{}\"", file);
            }
            BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            FileTime fileTime = attributes.lastModifiedTime();
            // This check runs without locking for calls on an unchanged file; loadConfig repeats
            // it under the class lock, so threads that notice the same change parse the file once.
            if (LAST_FILE_TIME.get() < fileTime.toMillis()) {
                loadConfig(file, fileTime);
            }
        } catch (Throwable th) {
            // Failures are logged at info level only; CONFIGS keeps its earlier contents, or stays
            // empty if nothing has loaded.
            if (LAST_FILE_TIME.get() == 0L) {
                ApplicationContextProvider.getDefaultLogger().info("Load outside config file - failed \"{}\"", file);
            } else {
                ApplicationContextProvider.getDefaultLogger().info("Load outside config file - failed \"{}\". Use the previous data.", file);
            }
        }
        return CONFIGS;
    }

    private static synchronized void loadConfig(File file, FileTime fileTime) throws IOException, SAXException {
        if (LAST_FILE_TIME.get() < fileTime.toMillis()) {
            if (LAST_FILE_TIME.get() == 0L) {
                ApplicationContextProvider.getDefaultLogger().info("Try to load outside config file \"{}\"", file);
            } else {
                ApplicationContextProvider.getDefaultLogger().info("Try to reload outside config file \"{}\"", file);
            }
            // If parsing throws, LAST_FILE_TIME is not advanced, so the next getConfigs call tries
            // the same file again.
            Map<String, List<Object>> map = readConfigFile(file);
            for (Map.Entry<String, List<Object>> entry : map.entrySet()) {
                for (Object value : entry.getValue()) {
                    ApplicationContextProvider.getDefaultLogger().info("{} => \"{}\"", entry.getKey(), value);
                }
            }
            // Removes keys the new file lacks before replacing the rest; readConfigFile always
            // returns the same five keys, so those are what remain.
            CONFIGS.keySet().retainAll(map.keySet());
            CONFIGS.putAll(map);
            LAST_FILE_TIME.set(fileTime.toMillis());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(SessionFactory<?, ?> sessionFactory, String key) {
        // Unknown keys give an empty list; the element type is unchecked, so a wrong T fails only
        // where an element is used.
        return (List<T>) getConfigs(sessionFactory).getOrDefault(key, Collections.emptyList());
    }

    public static <T> T getCustomConfig(SessionFactory<?, ?> sessionFactory, String key) {
        return getCustomConfig(sessionFactory, key, null);
    }

    public static boolean isUseOptimizedRetention(SessionFactory<?, ?> sessionFactory) {
        return getCustomConfig(sessionFactory, "use.optimized.retention", false);
    }

    public static boolean isCalcReclaimSpace(SessionFactory<?, ?> sessionFactory) {
        return getCustomConfig(sessionFactory, "calc.reclaim.space", true);
    }

    public static boolean isCheckGeneratedId(SessionFactory<?, ?> sessionFactory) {
        // Migration runs first, so a flag set in the auto-options file is in the custom config
        // file when it is read.
        copyPropertyToCustomConfig(sessionFactory);
        return getCustomConfig(sessionFactory, CHECK_GENERATED_ID, false);
    }

    // Moves the check.generated.id flag from the auto-options file into the custom config file
    private static void copyPropertyToCustomConfig(SessionFactory<?, ?> sessionFactory) {
        String path = RepositoryUtil.getRepositoryPath(sessionFactory);
        String autoOptionsFileName = ApplicationContextProvider.getBean(RepositoryProvider.class).getAutoOptionsFileName(path);
        File file = new File(autoOptionsFileName);
        // Once the auto-options file has been deleted, every later call returns here.
        if (!file.exists()) {
            return;
        }
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            properties.load(fis);
        } catch (Throwable th) {
            ApplicationContextProvider.getDefaultLogger().error(String.format("Failed to read file \"%s\"", autoOptionsFileName), th);
            // The file is kept, so a later call tries the move again.
            return;
        }

        // An absent or false flag skips the XML change, but the properties file is still deleted
        // below.
        if (Boolean.parseBoolean(properties.getProperty(CHECK_GENERATED_ID))) {
            File customConfig = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)
                ? new File(OUTSIDE_CONFIG_FILE_NAME) : new File(String.join("/", path, "ProductData", OUTSIDE_CONFIG_FILE_NAME));
            DocumentBuilder builder = XmlUtils.getDocumentBuilder();
            try {
                // If the custom config file does not exist yet, parsing fails and the method
                // returns without deleting the properties file; the getConfigs call that follows
                // creates it from the template, so a later call completes the move.
                Document document = builder.parse(customConfig);
                Element element = document.createElement(NODE_CUSTOM_CONFIG);
                element.setAttribute("key", CHECK_GENERATED_ID);
                element.setAttribute("type", "boolean");
                element.setAttribute("value", "true");
                Node node = document.getFirstChild();
                node.appendChild(element);
                String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + XmlUtils.nodeToString(node);
                FileUtils.writeTo(customConfig, content.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignore) {
                CommonException.ignore(ignore);
                return;
            } finally {
                XmlUtils.retrieve(builder);
            }
        }
        // Reached when the flag is absent or false, or after the XML was written.
        FileUtils.delete(file);
    }

    private static <T> T getCustomConfig(SessionFactory<?, ?> sessionFactory, String key, T defaultValue) {
        List<Object> list = getList(sessionFactory, NODE_CUSTOM_CONFIG);
        // Empty only when nothing has loaded, since readConfigFile always puts one map under this
        // key.
        if (CollectionUtils.isEmpty(list)) {
            return defaultValue;
        }
        @SuppressWarnings("unchecked")
        T valueOrDefault = (T) CommonUtils.valueOrDefault(((Map<String, Object>) list.get(0)).get(key), defaultValue);

        return valueOrDefault;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<Object>> readConfigFile(File file) throws IOException, SAXException {
        DocumentBuilder builder = XmlUtils.getDocumentBuilder();
        try {
            Map<String, List<Object>> configs = new HashMap<>();
            // Every known key is present, so readers get an empty list instead of nothing;
            // custom-config holds one mutable map that all custom-config nodes merge into, a later
            // node overwriting an earlier one with the same key.
            configs.put(NODE_CUSTOM_CONFIG, Collections.singletonList(new HashMap<>()));
            configs.put(NODE_IGNORE_V3_MIGRATION_JOB_NAME, new ArrayList<>());
            configs.put(NODE_FAILED_CBT_JOB_NAME, new ArrayList<>());
            configs.put(NODE_STUCK_CBT_JOB_NAME, new ArrayList<>());
            configs.put(NODE_SIMULATOR, new ArrayList<>());
            Document document = builder.parse(file);
            Node node = document.getFirstChild();
            // Only direct children of the document's first node are examined; any other node name
            // is ignored.
            for (node = XmlUtils.getChildNode(node); Objects.nonNull(node); node = XmlUtils.getNextNode(node)) {
                if (Objects.equals(node.getNodeName(), NODE_IGNORE_V3_MIGRATION_JOB_NAME)) {
                    configs.get(NODE_IGNORE_V3_MIGRATION_JOB_NAME).add(node.getTextContent());

                } else if (Objects.equals(node.getNodeName(), NODE_FAILED_CBT_JOB_NAME)) {
                    configs.get(NODE_FAILED_CBT_JOB_NAME).add(node.getTextContent());

                } else if (Objects.equals(node.getNodeName(), NODE_STUCK_CBT_JOB_NAME)) {
                    configs.get(NODE_STUCK_CBT_JOB_NAME).add(node.getTextContent());

                } else if (Objects.equals(node.getNodeName(), "skipped-items-simulator")) {
                    // Entries come from skipped-items-simulator nodes but are stored under the
                    // simulator key.
                    configs.get(NODE_SIMULATOR).add(new SimulatorSkippedItems(node));

                } else if (Objects.equals(node.getNodeName(), NODE_CUSTOM_CONFIG)) {
                    String key = XmlUtils.getAttribute(node, "key", String::valueOf);
                    String type = XmlUtils.getAttribute(node, "type", String::valueOf);
                    Object value;

                    // The type attribute selects the parser, e.g. type long with value 30 stores a
                    // Long; any other type stores the text as a String.
                    switch (type) {
                        case "int":
                            value = XmlUtils.getAttribute(node, "value", Integer::parseInt);
                            break;
                        case "long":
                            value = XmlUtils.getAttribute(node, "value", Long::parseLong);
                            break;
                        case "boolean":
                            value = XmlUtils.getAttribute(node, "value", Boolean::parseBoolean);
                            break;
                        default:
                            value = XmlUtils.getAttribute(node, "value", String::valueOf);
                            break;
                    }
                    ((Map<String, Object>) configs.get(NODE_CUSTOM_CONFIG).get(0)).put(key, value);
                }
            }
            return configs;
        } finally {
            XmlUtils.retrieve(builder);
        }

    }
}
