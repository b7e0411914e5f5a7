// Stand-in for the game client (not rebuilt here): a tiny program that says it started and where.
public class ChickenClient {

    public static void main(String[] args) {
        System.out.println("Chicken client başlatıldı: " + System.getProperty("user.dir"));
    }
}
