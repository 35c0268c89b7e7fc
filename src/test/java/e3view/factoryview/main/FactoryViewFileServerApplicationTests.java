/*
 * Runs the whole application against an in-memory MongoDB and drives its HTTP file endpoints
 * through MockMvc. The tests check GridFS-backed storage, plan codes that group file ids, and
 * files written to disk under ./FactoryView. The static server is bound before the Spring context
 * starts, and its port is handed to the context as the Mongo URI. Files on disk carry a per-run
 * prefix, so cleanUp removes exactly what the tests wrote. The helpers read one JSON field from a
 * response and unwrap exceptions that escape a request.
 */
package e3view.factoryview.main;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.google.common.io.ByteStreams;
import com.jayway.jsonpath.JsonPath;
import com.mongodb.client.gridfs.GridFSBuckets;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import e3view.factoryview.main.exception.CFileSaveException;
import e3view.factoryview.main.exception.CFileSelectException;
import e3view.factoryview.main.file.service.FileService;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.web.util.NestedServletException;

@SpringBootTest
@AutoConfigureMockMvc
class FactoryViewFileServerApplicationTests {
	/**
	 * Static so that it exists before the context is created; the memory backend keeps all data in
	 * this process, so each run starts with an empty database.
	 */
	private static final MongoServer mongoServer = new MongoServer(new MemoryBackend());
	/**
	 * A fresh ObjectId makes the prefix unique per run, so names written to the shared
	 * ./FactoryView folders cannot clash with other files there.
	 */
	private static final String PREFIX = "test-" + new ObjectId() + "-";

	@Autowired
	private MockMvc mvc;

	@Autowired
	private FileService fileService;

	@Autowired
	private MongoDbFactory mongoDbFactory;

	@DynamicPropertySource
	static void mongoUri(DynamicPropertyRegistry registry) {
		// bind() with no arguments takes a free port, and the URI is built from the port it
		// returned.
		int port = mongoServer.bind().getPort();
		registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + port + "/test");
	}

	@AfterAll
	static void cleanUp() throws Exception {
		mongoServer.shutdownNow();
		// These names must match the uploads in setupFilesAreStoredAndServedAsAttachments; a new
		// disk upload has to be added here or it stays behind.
		for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
			Files.deleteIfExists(new File("./FactoryView/setup/" + PREFIX + name).toPath());
		}
		FileUtils.deleteDirectory(new File("./FactoryView/versionfile/" + PREFIX + "prog"));
	}

	private static MockMultipartFile file(String param, String name, String text) {
		return new MockMultipartFile(param, name, "text/plain", text.getBytes());
	}

	private String read(RequestBuilder request, String path) throws Exception {
		// The JSON path result is cast to String by type inference, so a path used here must point
		// at a string value such as the id in $.data.
		return JsonPath.read(mvc.perform(request).andReturn().getResponse().getContentAsString(), path);
	}

	private void assertFails(RequestBuilder request, Class<? extends Exception> cause) {
		// An exception thrown by a controller escapes mvc.perform, usually wrapped in
		// NestedServletException. One level is unwrapped before the type check, and the thrown
		// text becomes the failure message.
		Exception e = assertThrows(Exception.class, () -> mvc.perform(request));
		Throwable thrown = e instanceof NestedServletException ? e.getCause() : e;
		assertTrue(cause.isInstance(thrown), thrown.toString());
	}

	@Test
	void addedFileComesBackWholeUntilDeleted() throws Exception {
		String id = read(multipart("/api/file/add").file(file("file", "a.txt", "hello")), "$.data");
		mvc.perform(get("/api/file/{id}", id))
				.andExpect(jsonPath("$.success").value(true))
				.andExpect(jsonPath("$.title").value("a.txt"))
				.andExpect(jsonPath("$.contentType").value("text/plain"))
				.andExpect(jsonPath("$.stream").value(Base64.getEncoder().encodeToString("hello".getBytes())));
		// The jpg route writes the raw stored bytes with an image/jpeg type, even though this file
		// was stored as text/plain.
		mvc.perform(get("/api/file/jpg/{id}", id))
				.andExpect(content().contentType(MediaType.IMAGE_JPEG))
				.andExpect(content().string("hello"));

		mvc.perform(post("/api/file/del").contentType(MediaType.TEXT_PLAIN).content(id))
				.andExpect(jsonPath("$.success").value(true));
		assertFails(get("/api/file/{id}", id), CFileSelectException.class);
	}

	@Test
	void addFilesKeepsNewAndExistingCodesInOrder() throws Exception {
		String existing = fileService.addFile(file("file", "old.txt", "old"));
		String planCode = read(multipart("/api/file/addFiles")
				.file(file("files", "new1.txt", "1")).file(file("files", "new2.txt", "2"))
				.header("fileCodes", "NEW," + existing + ",NEW"), "$.data");

		mvc.perform(post("/api/file/getFileCodes").param("planCode", planCode))
				.andExpect(jsonPath("$.list[1]").value(existing));
		mvc.perform(post("/api/file/getFileNames").param("planCode", planCode))
				.andExpect(jsonPath("$.list").value(contains("new1.txt", "old.txt", "new2.txt")));
	}

	@Test
	void makeFileSetAndModifyFilesSaveNewPlans() throws Exception {
		// The body is a JSON array of ids; the returned set keeps them in order under an objectId
		// that begins with FS.
		mvc.perform(post("/api/file/makeFileSet").contentType(MediaType.APPLICATION_JSON).content("[\"x\",\"y\"]"))
				.andExpect(jsonPath("$.objectId").value(startsWith("FS")))
				.andExpect(jsonPath("$.fileIds").value(contains("x", "y")));

		String planCode = read(post("/api/file/modifyFiles").contentType(MediaType.APPLICATION_JSON)
				.content("[\"z\"]"), "$.data");
		mvc.perform(post("/api/file/getFileCodes").param("planCode", planCode))
				.andExpect(jsonPath("$.list").value(contains("z")));
	}

	@Test
	void delPlanCodeDeletesOnceThenAnswersFailCode() throws Exception {
		String planCode = fileService.modifyFiles(Collections.singletonList("x"));
		mvc.perform(post("/api/file/delPlanCode").contentType(MediaType.TEXT_PLAIN).content(planCode))
				.andExpect(jsonPath("$.success").value(true));
		// A second delete of the same code returns a fail result with code 1 instead of throwing,
		// and so does a request with no body.
		mvc.perform(post("/api/file/delPlanCode").contentType(MediaType.TEXT_PLAIN).content(planCode))
				.andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.code").value("1"));
		mvc.perform(post("/api/file/delPlanCode"))
				.andExpect(jsonPath("$.code").value("1"));
		// A lookup of the deleted code still succeeds but carries no list.
		mvc.perform(post("/api/file/getFileCodes").param("planCode", planCode))
				.andExpect(jsonPath("$.success").value(true))
				.andExpect(jsonPath("$.list").doesNotExist());
	}

	@Test
	void setupFilesAreStoredAndServedAsAttachments() throws Exception {
		mvc.perform(multipart("/api/resourceFile/fileUpload").file(file("file", PREFIX + "a.txt", "A")))
				.andExpect(jsonPath("$.success").value(true));
		mvc.perform(multipart("/api/resourceFile/uploadMultiFiles")
				.file(file("files", PREFIX + "b.txt", "B")).file(file("files", PREFIX + "c.txt", "C")))
				.andExpect(jsonPath("$[1].success").value(true));
		assertEquals("B", FileUtils.readFileToString(new File("./FactoryView/setup/" + PREFIX + "b.txt"), "UTF-8"));

		mvc.perform(get("/api/resourceFile/{filename}", PREFIX + "c.txt"))
				.andExpect(header().string("Content-Disposition", "attachment; filename=\"" + PREFIX + "c.txt\""))
				.andExpect(content().string("C"));
		// A name of .. fails with FileNotFoundException instead of returning content.
		assertFails(get("/api/resourceFile/{filename}", ".."), FileNotFoundException.class);
	}

	@Test
	void versionFilesAreStoredPerProgramAndServed() throws Exception {
		String program = PREFIX + "prog";
		mvc.perform(multipart("/api/versionfile/{programName}", program).file(file("file", "v 1.txt", "v1")))
				.andExpect(jsonPath("$.success").value(true));
		assertTrue(new File("./FactoryView/versionfile/" + program + "/v 1.txt").isFile());

		mvc.perform(get("/api/versionfile/{programName}/{fileName}", program, "v 1.txt"))
				.andExpect(header().string("Content-Disposition", "attachment; filename=v+1.txt"))
				.andExpect(content().string("v1"));
		String served = new File("./FactoryView/versionfile/" + program + "/v 1.txt").getCanonicalPath();
		// Lists this process's open descriptors through Linux /proc; none may still point at the
		// served file once the download has returned.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(served, fd.getCanonicalPath(), "version file left open after download");
		}
		// A program name of .. makes the save fail with CFileSaveException.
		assertFails(multipart("/api/versionfile/{programName}", "..").file(file("file", "x.txt", "x")),
				CFileSaveException.class);
	}

	@Test
	void serviceStoresAndReadsFilesNoEndpointReaches(@TempDir Path dir) throws Exception {
		String id = fileService.addFile(file("file", "d.txt", "download me"));
		assertEquals("download me", new String(ByteStreams.toByteArray(fileService.download(id).getInputStream())));

		// uploadFile takes a directory string that ends in a separator and returns the stored
		// name.
		assertEquals("u.txt", fileService.uploadFile(dir + "/", file("file", "u.txt", "up")));
		assertEquals("up", new String(Files.readAllBytes(dir.resolve("u.txt"))));

		// addFileTest stores a classpath resource. Its bytes are then read straight from the
		// GridFS bucket named fs.files by the returned id and compared byte for byte with the
		// resource.
		String testId = fileService.addFileTest("/application.properties", "text/plain", null);
		byte[] stored = ByteStreams.toByteArray(GridFSBuckets.create(mongoDbFactory.getDb(), "fs.files")
				.openDownloadStream(new ObjectId(testId)));
		assertArrayEquals(ByteStreams.toByteArray(FileService.class.getResourceAsStream("/application.properties")), stored);
	}
}
