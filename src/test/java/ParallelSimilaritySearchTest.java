/*
 * Checks ParallelSimilaritySearch against the example molecule file: top-k ordering and scores,
 * that splitting the work over different thread counts gives the same ranking, and the tanimoto
 * and isSuperset bit helpers on hand-built fingerprints.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParallelSimilaritySearchTest {

	// The example's file: a query, then ten molecules, the query among them.
	static String query;
	static List<String> ids;

	@BeforeAll
	static void read() throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		List<String> lines = Files.readAllLines(Path.of("examples/molecules.txt"));
		query = lines.get(0);
		ids = lines.subList(1, lines.size());
	}

	static List<Integer> indexes(ParallelSimilaritySearch.Query q, int nThreads) {
		// Asking for k equal to the number of ids returns every id, so comparing index lists
		// compares whole rankings.
		return ParallelSimilaritySearch.topKSimilar(ids, q, ids.size(), nThreads).stream().map(r -> r.getIndex()).toList();
	}

	@Test
	void topKSimilarPutsQueryFirstAndSortsBestFirst() {
		ParallelSimilaritySearch.Query q = new ParallelSimilaritySearch.Query(query);
		List<ParallelSimilaritySearch.Result> top = ParallelSimilaritySearch.topKSimilar(ids, q, 3, 2);
		assertEquals(3, top.size());
		// The query is one of the ids, so its own entry scores 1.0 and ranks first.
		assertEquals(ids.indexOf(query), top.get(0).getIndex());
		assertEquals(1.0, top.get(0).getScore());
		for (int i = 1; i < top.size(); i++) {
			ParallelSimilaritySearch.Result r = top.get(i);
			assertEquals(ParallelSimilaritySearch.tanimoto(q.fp, new ParallelSimilaritySearch.Query(ids.get(r.getIndex())).fp),
					r.getScore());
			// The comparison is strict, so it holds only while the example file gives no two
			// molecules the same score.
			assertTrue(top.get(i - 1).getScore() > r.getScore());
		}
	}

	@Test
	void topKSimilarSplitsCoverEveryId() {
		ParallelSimilaritySearch.Query q = new ParallelSimilaritySearch.Query(ids.get(0));
		List<Integer> one = indexes(q, 1);
		// Every index appearing exactly once shows that the single range covers all ids with no
		// repeats.
		assertEquals(ids.size(), one.stream().distinct().count());
		// 10 ids over 4 threads: the last range takes the remainder; 20 threads: more than ids.
		assertEquals(one, indexes(q, 4));
		assertEquals(one, indexes(q, 20));
		// An empty id list gives an empty result, whatever the values of k and the thread count.
		assertTrue(ParallelSimilaritySearch.topKSimilar(List.of(), q, 3, 4).isEmpty());
	}

	@Test
	void tanimotoCountsSharedOverAllBits() {
		// shared bits: 2; bits in either: 5
		assertEquals(0.4, ParallelSimilaritySearch.tanimoto(new long[] { 0b1011, 1 }, new long[] { 0b0011, 0b10 }));
		// Two all-zero fingerprints give 0.0 rather than the result of dividing zero by zero.
		assertEquals(0.0, ParallelSimilaritySearch.tanimoto(new long[2], new long[2]));
	}

	@Test
	void isSupersetNeedsEveryBitOfB() {
		// Bit 63 is the sign bit of a long, so the check must handle negative words.
		long[] a = { 0b1011, 1L << 63 };
		assertTrue(ParallelSimilaritySearch.isSuperset(a, new long[] { 0b0011, 1L << 63 }));
		// 0b0111 sets bit 2, which 0b1011 lacks, so a does not cover b.
		assertFalse(ParallelSimilaritySearch.isSuperset(a, new long[] { 0b0111, 0 }));
	}
}
