/*
 * Ranks molecules given as IDCode strings by Tanimoto similarity to one query, using FFP512
 * fingerprints held as long arrays. A Query parses and fingerprints its molecule once. topKSimilar
 * gives each pool task a contiguous range of IDs, and each task keeps its own size-k min-heap. The
 * caller merges those heaps into one of size k and returns the Results sorted best first.
 */
import com.actelion.research.chem.IDCodeParser;
import com.actelion.research.chem.Molecule;
import com.actelion.research.chem.StereoMolecule;
import com.actelion.research.chem.descriptor.DescriptorHandler;
import com.actelion.research.chem.descriptor.DescriptorHandlerLongFFP512;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ParallelSimilaritySearch {

	// ================== Global descriptor engine (FFP512/long) ==================
	private static final DescriptorHandler<long[], StereoMolecule> FFP = DescriptorHandlerLongFFP512
			.getDefaultInstance();

	// ================== Query & Result ==================
	public static final class Query {
		final StereoMolecule mol; // parsed query molecule
		final long[] fp; // precomputed FFP512

		public Query(String idCode) {
			IDCodeParser p = new IDCodeParser(false);
			StereoMolecule m = new StereoMolecule();
			p.parse(m, idCode);
			m.ensureHelperArrays(Molecule.cHelperParities);

			this.mol = m;
			this.fp = FFP.createDescriptor(m);
		}
	}

	public static final class Result {
		final int index; // index in ID list
		final double score; // Tanimoto

		public Result(int index, double score) {
			this.index = index;
			this.score = score;
		}

		public int getIndex() {
			return index;
		}

		public double getScore() {
			return score;
		}
	}

	// ================== Utility: bit ops on long[] ==================
	public static boolean isSuperset(long[] A, long[] B) {
		// True when every bit set in B is also set in A; only A's length of words is compared.
		for (int i = 0; i < A.length; i++) {
			if ((A[i] & B[i]) != B[i])
				return false;
		}
		return true;
	}

	public static double tanimoto(long[] a, long[] b) {
		long and = 0, or = 0;
		for (int i = 0; i < a.length; i++) {
			and += Long.bitCount(a[i] & b[i]);
			or += Long.bitCount(a[i] | b[i]);
		}
		// Example: 3 shared bits over 6 bits set in either gives 0.5; two empty fingerprints give
		// 0 instead of dividing by zero.
		return (or == 0) ? 0.0 : (double) and / or;
	}

	// ================== Parallel Top-K search ==================
	public static List<Result> topKSimilar(List<String> ids, Query q, int k, int nThreads) {
		ExecutorService pool = Executors.newFixedThreadPool(nThreads);
		List<Future<PriorityQueue<Result>>> futures = new ArrayList<>();

		int n = ids.size();
		// With n=10 and nThreads=4, chunk is 2, giving ranges 0-2, 2-4 and 4-6, and the last
		// thread takes 6-10; with n=3, the fourth range is empty and the loop stops.
		int chunk = Math.max(1, n / nThreads);

		for (int t = 0; t < nThreads; t++) {
			final int start = t * chunk;
			final int end = (t == nThreads - 1) ? n : Math.min(n, start + chunk);
			if (start >= end)
				break;

			futures.add(pool.submit(() -> {

				// Each task reuses its own parser and molecule across its range, so no parser or
				// molecule is shared between threads.
				IDCodeParser parser = new IDCodeParser(false);
				// min-heap by score (track current best K)
				PriorityQueue<Result> best = new PriorityQueue<>(Comparator.comparingDouble(r -> r.score));
				StereoMolecule m = new StereoMolecule();
				for (int i = start; i < end; i++) {
					// Parse IDCode → Molecule
					m.clear();
					parser.parse(m, ids.get(i));
					m.ensureHelperArrays(Molecule.cHelperParities);

					// Compute FFP512 as long[]
					long[] tFP = FFP.createDescriptor(m);

					// Compute similarity (Tanimoto)
					double sim = tanimoto(q.fp, tFP);

					// maintain heap
					if (best.size() < k) {
						best.offer(new Result(i, sim));
					} else if (sim > best.peek().score) {
						// The head holds the lowest kept score and is replaced only by a strictly
						// higher one, so on ties the result seen first stays.
						best.poll();
						best.offer(new Result(i, sim));
					}
				}

				return best;
			}));
		}

		// Merge local heaps
		PriorityQueue<Result> global = new PriorityQueue<>(Comparator.comparingDouble(r -> r.score));
		try {
			for (Future<PriorityQueue<Result>> f : futures) {
				// get() blocks until that task finishes.
				for (Result r : f.get()) {
					if (global.size() < k)
						global.offer(r);
					else if (r.score > global.peek().score) {
						global.poll();
						global.offer(r);
					}
				}
			}
		} catch (Exception e) {
			// A failed or interrupted task surfaces here as an unchecked exception, and finally
			// stops the pool in either case.
			throw new RuntimeException(e);
		} finally {
			pool.shutdownNow();
		}

		// Return sorted from high→low
		List<Result> out = new ArrayList<>(global);
		// Heap iteration order is arbitrary, so the copy is sorted by descending score.
		out.sort((a, b) -> Double.compare(b.score, a.score));
		return out;
	}

}
