import static org.junit.jupiter.api.Assertions.*;

import com.actelion.research.chem.Canonizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParallelSimilaritySearchTest {

	static final List<String> IDS = new ArrayList<>();
	@BeforeAll
	static void makeIds() throws Exception {
		for (String smiles : new String[] { "CC(=O)Nc1ccc(O)cc1", "CC(C)Cc1ccc(cc1)C(C)C(=O)O",
				"CN1C=NC2=C1C(=O)N(C(=O)N2C)C", "OC(=O)c1ccccc1O", "CC(=O)Oc1ccccc1C(=O)O", "CN(C)C(=N)NC(=N)N",
				"OC(=O)Cc1ccccc1Nc1c(Cl)cccc1Cl" }) {
			IDS.add(new Canonizer(CustomObjectInputStreamTest.molecule(smiles)).getIDCode());
		}
	}

	static String indexes(List<ParallelSimilaritySearch.Result> results) {
		StringBuilder s = new StringBuilder();
		for (ParallelSimilaritySearch.Result r : results)
			s.append(r.getIndex()).append(' ');
		return s.toString();
	}

	@Test
	void topKSimilarPutsQueryFirstAndSortsBestFirst() {
		ParallelSimilaritySearch.Query q = new ParallelSimilaritySearch.Query(IDS.get(4));
		List<ParallelSimilaritySearch.Result> top = ParallelSimilaritySearch.topKSimilar(IDS, q, 3, 2);
		assertEquals(3, top.size());
		assertEquals(4, top.get(0).getIndex());
		assertEquals(1.0, top.get(0).getScore());
		for (int i = 0; i < top.size(); i++) {
			ParallelSimilaritySearch.Result r = top.get(i);
			assertEquals(ParallelSimilaritySearch.tanimoto(q.fp, new ParallelSimilaritySearch.Query(IDS.get(r.getIndex())).fp),
					r.getScore());
			if (i > 0)
				assertTrue(top.get(i - 1).getScore() > r.getScore());
		}
	}

	@Test
	void topKSimilarSplitsCoverEveryId() {
		ParallelSimilaritySearch.Query q = new ParallelSimilaritySearch.Query(IDS.get(0));
		String one = indexes(ParallelSimilaritySearch.topKSimilar(IDS, q, IDS.size(), 1));
		assertEquals(IDS.size(), one.split(" ").length);
		// 7 ids over 3 threads: the last range takes the remainder; 10 threads: more than ids.
		assertEquals(one, indexes(ParallelSimilaritySearch.topKSimilar(IDS, q, IDS.size(), 3)));
		assertEquals(one, indexes(ParallelSimilaritySearch.topKSimilar(IDS, q, IDS.size(), 10)));
		assertTrue(ParallelSimilaritySearch.topKSimilar(List.of(), q, 3, 4).isEmpty());
	}

	@Test
	void tanimotoCountsSharedOverAllBits() {
		// shared bits: 2; bits in either: 5
		assertEquals(0.4, ParallelSimilaritySearch.tanimoto(new long[] { 0b1011, 1 }, new long[] { 0b0011, 0b10 }));
		assertEquals(0.0, ParallelSimilaritySearch.tanimoto(new long[2], new long[2]));
	}

	@Test
	void isSupersetNeedsEveryBitOfB() {
		long[] a = { 0b1011, 1L << 63 };
		assertTrue(ParallelSimilaritySearch.isSuperset(a, new long[] { 0b0011, 1L << 63 }));
		assertFalse(ParallelSimilaritySearch.isSuperset(a, new long[] { 0b0111, 0 }));
	}
}
