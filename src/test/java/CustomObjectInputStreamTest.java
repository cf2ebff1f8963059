/*
 * Tests that CustomObjectInputStream resolves classes through the thread's context class loader
 * when that loader can find them, and otherwise still reads the objects back. Each test serializes
 * a value with a plain ObjectOutputStream, then reads it while a chosen URLClassLoader is set as
 * the context loader.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.actelion.research.chem.Canonizer;
import com.actelion.research.chem.SmilesParser;
import com.actelion.research.chem.StereoMolecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.junit.jupiter.api.Test;

class CustomObjectInputStreamTest {

	// Writes obj, then reads it back with loader as the thread's context class loader.
	static Object roundTrip(Object obj, ClassLoader loader) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the output stream flushes it, so the bytes are complete before they are read
		// back.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(loader);
		try (CustomObjectInputStream in = new CustomObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		} finally {
			// Restoring the earlier loader in finally keeps the swapped loader from leaking into
			// later tests, even when reading throws.
			t.setContextClassLoader(old);
		}
	}

	static StereoMolecule molecule(String smiles) throws Exception {
		StereoMolecule m = new StereoMolecule();
		new SmilesParser().parse(m, smiles);
		return m;
	}

	@Test
	void resolvesThroughContextLoaderFirst() throws Exception {
		// A loader of its own over the library's jar: the molecule's class must come from it.
		URL jar = StereoMolecule.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent leaves out the application loader, so this loader defines the library's
		// classes itself and assertSame can tell its classes apart from the usual ones.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar }, null)) {
			Object read = roundTrip(molecule("c1ccccc1O"), loader);
			assertEquals(StereoMolecule.class.getName(), read.getClass().getName());
			assertSame(loader, read.getClass().getClassLoader());
		}
	}

	@Test
	void fallsBackWhenContextLoaderCannotSeeClass() throws Exception {
		StereoMolecule m = molecule("CC(=O)Oc1ccccc1C(=O)O");
		String id = new Canonizer(m).getIDCode();
		// With no URLs and the bootstrap loader as its parent, this loader cannot see the
		// library's classes, so the molecule must be resolved another way. The list and the long[]
		// check that platform types and primitive arrays also come back.
		try (URLClassLoader blind = new URLClassLoader(new URL[0], null)) {
			StereoMolecule read = (StereoMolecule) roundTrip(m, blind);
			assertEquals(id, new Canonizer(read).getIDCode());
			List<String> ids = List.of(id, "gFp@DiTt@@@");
			assertEquals(ids, roundTrip(ids, blind));
			long[] fp = { 5L, -1L };
			assertArrayEquals(fp, (long[]) roundTrip(fp, blind));
		}
	}
}
