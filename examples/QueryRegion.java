// Looks up the region of one coordinate.
// java -cp target/classes examples/QueryRegion.java HOST PORT TABLE LAT LON [debug]
import velviVan.QueryRegionObject2;

public class QueryRegion {
	public static void main(String[] args) {
		QueryRegionObject2 q = new QueryRegionObject2(args[0], Integer.parseInt(args[1]), args[args.length - 1].equals("debug"));
		q.setTimeout(3000);
		String[] r = q.executeQuery(args[2], Double.parseDouble(args[3]), Double.parseDouble(args[4]));
		if ( r == null )
			System.out.println("No answer from the region server.");
		else
			System.out.println("code=" + r[0] + " do=" + r[1] + " si=" + r[2] + " dong=" + r[3] + " ri=" + r[4]);
	}
}
