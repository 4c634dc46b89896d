/*
 * Integration tests that load the servlet XML into a mock web context and compare the exact JSON
 * text each /dynamicLoading/ endpoint returns. The state test expects the values set in that XML:
 * server was1, a 100 ms interval, on-demand mode, one inclusion and one exclusion. Another test
 * uses reflection to put springloaded's plain watcher and one watched path into a TypeRegistry
 * before building a manager. It then checks that a touched file appears in the manager's execution
 * result.
 */
package alrelix.refresh.classloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springsource.loaded.TypeRegistry;
import org.springsource.loaded.agent.FileSystemWatcher;

/** The four jobs through the program's own Spring XML, and the manager's join at start. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/dynamicLoading-servlet.xml")
public class DynamicLoadingControllerTest {

	/**
	 * Formatted with the request id. The rejection carries a fixed reason and an empty file list.
	 */
	private static final String NOT_READY = "{\"requestId\":\"%s\",\"success\":false,"
			+ "\"reason\":\"Dynamic Loading Execution must be preceded by a call to Ready.\",\"files\":[]}";

	@Autowired
	private WebApplicationContext context;

	private MockMvc mockMvc;

	@Before
	public void setUp() {
		mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	private void expect(String url, String json) throws Exception {
		mockMvc.perform(get("/dynamicLoading/" + url)).andExpect(content().string(json));
	}

	@Test
	public void stateAnswersTheConfiguration() throws Exception {
		expect("state", "{\"serverName\":\"was1\",\"scanInterval\":100,\"onDemandMode\":true,"
				+ "\"inclusions\":[\"alrelix.sample..*\"],\"exclusions\":[\"alrelix.sample.Skip\"]}");
	}

	@Test
	public void executeRunsOnlyAfterReady() throws Exception {
		// Each execute needs its own ready. r3 uses up r2's ready, so r4 is refused. Cancel r6
		// withdraws r5's ready, so r7 is refused too.
		expect("execute?requestId=r1", String.format(NOT_READY, "r1"));
		expect("ready?requestId=r2", "{\"requestId\":\"r2\",\"success\":true}");
		expect("execute?requestId=r3", "{\"requestId\":\"r3\",\"success\":true,\"files\":[]}");
		expect("execute?requestId=r4", String.format(NOT_READY, "r4"));
		expect("ready?requestId=r5", "{\"requestId\":\"r5\",\"success\":true}");
		expect("cancel?requestId=r6", "{\"requestId\":\"r6\",\"success\":true}");
		expect("execute?requestId=r7", String.format(NOT_READY, "r7"));
	}

	@Test
	public void managerTakesOverTheFilesOfTheAgentsWatcher() throws Exception {
		TypeRegistry typeRegistry = TypeRegistry.getTypeRegistryFor(getClass().getClassLoader());
		File file = File.createTempFile("Sample", ".class");
		file.deleteOnExit();
		// These TypeRegistry fields are private, so reflection is the only way to install the
		// plain watcher and the watched path.
		Field fsWatcher = TypeRegistry.class.getDeclaredField("fsWatcher");
		fsWatcher.setAccessible(true);
		fsWatcher.set(typeRegistry, new FileSystemWatcher(null, typeRegistry.getId(), "agent"));
		Field watching = TypeRegistry.class.getDeclaredField("watching");
		watching.setAccessible(true);
		((Set<String>) watching.get(typeRegistry)).add(file.getPath());
		// Constructed only after the registry already holds the plain watcher and the watched
		// path.
		DynamicLoadingManager manager = new DynamicLoadingManagerImpl();
		// Moving the time 2000 ms ahead makes it differ from the time recorded when the file was
		// taken over.
		file.setLastModified(file.lastModified() + 2000);
		manager.executeReadyDynamicLoading("r1");
		// r1 readies, then r2 executes and must list exactly the touched file.
		assertEquals(Arrays.asList(file.getPath()), manager.executeDynamicLoading("r2").getFiles());
	}

	@Test
	public void executeRejectsScriptInRequestId() throws Exception {
		try {
			// The rejection comes out of perform as an exception whose cause message must contain
			// the code DSODYL005.
			mockMvc.perform(get("/dynamicLoading/execute").param("requestId", "<script>"));
			// Reaching this line means the request was accepted, which fails the test.
			fail();
		}
		catch (Exception e) {
			assertTrue(e.getCause().getMessage().contains("DSODYL005"));
		}
	}

}
