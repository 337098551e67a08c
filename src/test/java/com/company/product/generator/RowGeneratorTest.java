/*
 * Runs RowGenerator in a separate JVM whose working directory is a temporary tree laid out like
 * the handlers folders. It then compares the constants in the Row classes it writes with those in
 * this project's own sources. The first run gets the real core.xml and an empty one-drive model
 * file and must exit with 0. The second run adds a model without a table name and must exit with a
 * non-zero code and that message in its output. A separate test unmarshals core.xml with JAXB to
 * check that its root binds to Models.
 */
package com.company.product.generator;

import com.company.product.generator.model.Models;
import jakarta.xml.bind.JAXBContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RowGeneratorTest {

    private static final String HANDLERS = "core-subprojects/transporter/handlers/";
    private static final String MODEL = "src/main/java/com/company/core/dao/model/";
    /**
     * Group 1 is the constant's name and group 2 its initializer up to the semicolon. The type may
     * carry dots, generics or array brackets.
     */
    private static final Pattern CONSTANT = Pattern.compile("static final [\\w.<>?\\[\\]]+ (\\w+) = ([^;]+);");

    @Test
    void regeneratesCoreRowsAndRejectsModelWithoutTableName(@TempDir Path root) throws Exception {
        // The model files sit at these handler paths under root because run starts the generator
        // with root as its working directory.
        Path core = root.resolve(HANDLERS + "core/src/main/resources/com/company/core/models/core.xml");
        Path oneDrive = root.resolve(HANDLERS
                + "office365/one-drive/src/main/resources/com/company/office365/onedrive/models/one-drive.xml");
        Files.createDirectories(core.getParent());
        Files.createDirectories(oneDrive.getParent());
        Files.copy(Path.of("src/main/resources/com/company/core/models/core.xml"), core);
        // The one-drive models file declares a package but no models, so the first run finds the
        // file but gets nothing to generate from it.
        Files.writeString(oneDrive, "<models package=\"com.company.office365.onedrive.model\"/>");
        // If the exit code is not 0, the generator's captured output becomes the failure message.
        assertEquals(0, run(root), Files.readString(root.resolve("out.txt")));
        for (String row : List.of("ObjectRow", "PointRow", "PointAttributeRow", "FileRow")) {
            Path generated = root.resolve(HANDLERS + "core/" + MODEL + row + ".java");
            // The generated file is compared with the project's own Row class of the same name,
            // read relative to the test's working directory.
            assertEquals(constants(Path.of(MODEL + row + ".java")), constants(generated), row);
        }

        Files.writeString(oneDrive, "<models package=\"com.company.office365.onedrive.model\">"
                + "<model class-name=\"Drive\" id-suffix=\"OD\"/></models>");
        assertNotEquals(0, run(root));
        assertTrue(Files.readString(root.resolve("out.txt"))
                .contains("TableName is required property for model \"Drive\"."));
    }

    @Test
    void modelsFileRootBindsToModels() throws Exception {
        assertInstanceOf(Models.class, JAXBContext.newInstance(Models.class).createUnmarshaller()
                .unmarshal(Path.of("src/main/resources/com/company/core/models/core.xml").toFile()));
    }

    /** Runs the generator's main in the folder, its output to out.txt; returns its exit code. */
    private static int run(Path root) throws Exception {
        // The child process uses the same java binary and classpath as the test JVM. Its stderr is
        // merged into out.txt, and waitFor blocks until it exits.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RowGenerator.class.getName())
                .directory(root.toFile()).redirectErrorStream(true)
                .redirectOutput(root.resolve("out.txt").toFile()).start().waitFor();
    }

    /** The constants (names, values, arrays' items) without packages, "new T[]" and white space. */
    private static Map<String, String> constants(Path file) throws Exception {
        Map<String, String> constants = new HashMap<>();
        Matcher matcher = CONSTANT.matcher(Files.readString(file));
        while (matcher.find()) {
            // The replacements drop "new T[]", then package prefixes, then all white space. For
            // example, "com.company.core.AttributeCode.NAME" loses "com.", "company." and "core."
            // because each is followed by another word and a dot, and ends as
            // "AttributeCode.NAME". If a name appears twice, the later match wins.
            constants.put(matcher.group(1), matcher.group(2).replaceAll("new \\w+\\[\\w*]", "")
                    .replaceAll("\\b[a-z]\\w*\\.(?=\\w+\\.)", "").replaceAll("\\s", ""));
        }
        // COLUMN_INDEXES is left out of the comparison. Both required keys must be present, so
        // that two files whose constants were not found do not compare equal as two empty maps.
        constants.remove("COLUMN_INDEXES");
        assertTrue(constants.containsKey("TABLE_NAME") && constants.containsKey("COMMON_INDEXES"), file.toString());
        return constants;
    }
}
