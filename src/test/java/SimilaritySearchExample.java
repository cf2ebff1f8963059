import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

// Example: the first line of the file is the query, the lines after it are searched.
// Arguments: file, k, number of threads.
public class SimilaritySearchExample {

	public static void main(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(Path.of(args[0]));
		List<String> ids = lines.subList(1, lines.size());
		ParallelSimilaritySearch.Query q = new ParallelSimilaritySearch.Query(lines.get(0));
		for (ParallelSimilaritySearch.Result r : ParallelSimilaritySearch.topKSimilar(ids, q,
				Integer.parseInt(args[1]), Integer.parseInt(args[2])))
			System.out.println(r.getIndex() + "\t" + r.getScore() + "\t" + ids.get(r.getIndex()));
	}
}
