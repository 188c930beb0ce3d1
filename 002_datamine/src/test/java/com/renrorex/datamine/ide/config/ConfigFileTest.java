/*
 * Checks that IDE options and data sources written to the config file in a temporary home are read
 * back intact. The start home and the scalar ConfigOptions fields are saved before each test and
 * put back after it, while the lists are reset to new empty ones. The test saves known values,
 * overwrites every one of them, then loads twice and compares the results.
 */
package com.renrorex.datamine.ide.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.common.DBConfig;
import com.renrorex.datamine.ide.IDEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * The boxed types match the ConfigOptions fields, so an old null value is put back as null
	 * instead of failing to unbox.
	 */
	private String oldHome;
	private Integer oldRows;
	private String oldDateFormat;
	private Boolean oldBigGroup;
	private Float oldAccuracyMax;
	private byte oldEncryptLevel;

	@Before
	public void setHome() {
		oldHome = IDEUtils.getStartHome();
		// The home comes from the per-test folder, so no config file exists there until save
		// writes one.
		IDEUtils.setStartHome(home.getRoot().getAbsolutePath());
		oldRows = ConfigOptions.iRowsPerPage;
		oldDateFormat = ConfigOptions.sDateFormat;
		oldBigGroup = ConfigOptions.bAutoBigGroup;
		oldAccuracyMax = ConfigOptions.fAccuracyMax;
		oldEncryptLevel = ConfigOptions.encryptLevel;
	}

	// ConfigOptions is static: later tests in the same JVM get the old values back
	@After
	public void restore() {
		IDEUtils.setStartHome(oldHome);
		ConfigOptions.iRowsPerPage = oldRows;
		ConfigOptions.sDateFormat = oldDateFormat;
		ConfigOptions.bAutoBigGroup = oldBigGroup;
		ConfigOptions.fAccuracyMax = oldAccuracyMax;
		ConfigOptions.encryptLevel = oldEncryptLevel;
		// The lists are not among the saved old values, so they are reset to new empty lists
		// rather than to null.
		ConfigOptions.dbList = new ArrayList<DBConfig>();
		ConfigOptions.autoConnectedList = new ArrayList<String>();
		ConfigOptions.recentFiles = new ArrayList<String>();
		ConfigOptions.recentServers = new ArrayList<ServerConfig>();
	}

	@Test
	public void savedOptionsAndDataSourcesLoadBack() throws Exception {
		// load reports false on the empty home, where there is no config file yet.
		assertFalse(ConfigFile.load());

		ConfigOptions.iRowsPerPage = 55;
		ConfigOptions.sDateFormat = "dd.MM.yyyy";
		ConfigOptions.bAutoBigGroup = Boolean.FALSE;
		ConfigOptions.fAccuracyMax = 0.8f;
		// Password-level encryption is set before save, and the password is still read back as
		// secret.
		ConfigOptions.encryptLevel = ConfigOptions.ENCRYPT_PASSWORD;
		DBConfig db = new DBConfig();
		db.setName("h2db");
		db.setUrl("jdbc:h2:mem:test");
		db.setDriver("org.h2.Driver");
		db.setUser("sa");
		db.setPassword("secret");
		db.setBatchSize(500);
		db.setUseSchema(true);
		// Semicolon-separated pairs that are read back as properties of getInfo, where b is 2.
		db.setExtend("a=1;b=2");
		ConfigOptions.dbList = new ArrayList<DBConfig>(Arrays.asList(db));
		ConfigOptions.autoConnectedList = new ArrayList<String>(Arrays.asList("h2db"));
		ConfigOptions.recentFiles = new ArrayList<String>(Arrays.asList("a.mcf", "b.pcf"));
		ConfigOptions.recentServers = new ArrayList<ServerConfig>(Arrays.asList(new ServerConfig("http://localhost:7077", null)));
		ConfigOptions.save(false, false);
		assertTrue(ConfigFile.getConfigFile().isFile());

		// Every saved value is replaced, dbList even with null, so the asserts below can pass only
		// if load restores the values from the file.
		ConfigOptions.iRowsPerPage = 1;
		ConfigOptions.sDateFormat = "yyyy";
		ConfigOptions.bAutoBigGroup = Boolean.TRUE;
		ConfigOptions.fAccuracyMax = 0.5f;
		ConfigOptions.dbList = null;
		ConfigOptions.autoConnectedList = new ArrayList<String>();
		ConfigOptions.recentFiles = new ArrayList<String>();
		ConfigOptions.recentServers = new ArrayList<ServerConfig>();
		ConfigOptions.load(false);
		// a second load must not repeat the auto-connected names
		ConfigOptions.load(false);

		assertEquals(Integer.valueOf(55), ConfigOptions.iRowsPerPage);
		assertEquals("dd.MM.yyyy", ConfigOptions.sDateFormat);
		assertEquals(Boolean.FALSE, ConfigOptions.bAutoBigGroup);
		assertEquals(0.8f, ConfigOptions.fAccuracyMax.floatValue(), 0f);
		assertEquals(1, ConfigOptions.dbList.size());
		DBConfig read = ConfigOptions.dbList.get(0);
		assertEquals("h2db", read.getName());
		assertEquals("jdbc:h2:mem:test", read.getUrl());
		assertEquals("org.h2.Driver", read.getDriver());
		assertEquals("secret", read.getPassword());
		assertEquals(500, read.getBatchSize());
		assertTrue(read.isUseSchema());
		assertEquals("2", read.getInfo().getProperty("b"));
		assertEquals(Arrays.asList("h2db"), ConfigOptions.autoConnectedList);
		assertEquals(Arrays.asList("a.mcf", "b.pcf"), ConfigOptions.recentFiles);
		List<ServerConfig> servers = ConfigOptions.recentServers;
		assertEquals(1, servers.size());
		assertEquals("http://localhost:7077", servers.get(0).getUrl());
		// A server saved with a null title comes back with a null title, not an empty string.
		assertNull(servers.get(0).getTitle());
	}
}
