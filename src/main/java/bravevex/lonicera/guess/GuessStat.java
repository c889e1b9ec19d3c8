/*
 * Counts tries and hits for one guessing strategy, keyed by an int, and keeps the hit rate
 * alongside. toString and the String constructor give a text form that GuessStatStore saves and
 * reloads.
 */
package bravevex.lonicera.guess;

public class GuessStat {
    private int total = 0;
    private int hits = 0;
    private float rate = 0.0f;
    private int key;

    public GuessStat(int key) {
        this.key = key;
    }

    // Parses the "[key:total:hits:rate]" form written by toString()
    public GuessStat(String text) {
        // Example: "[3:10:4:0.4]" gives key 3, total 10, hits 4 and rate 0.4; the brackets are cut
        // off by position, not searched for.
        String[] items = text.trim().substring(1, text.length() - 1).split(":");
        this.key = Integer.valueOf(items[0].trim());
        this.total = Integer.valueOf(items[1].trim());
        this.hits = Integer.valueOf(items[2].trim());
        this.rate = Float.valueOf(items[3].trim());
    }

    public int getKey() {
        return key;
    }


    public void record(boolean hitOrMissed) {
        total++;
        if (hitOrMissed) {
            hits++;
        }
        // Example: a hit after 3 of 9 makes 4 of 10, so rate becomes 0.4.
        rate = total > 0 ? ((float) hits) / total : 0.0f;
    }

    public int getTotal() {
        return total;
    }

    public int getHits() {
        return hits;
    }

    public float getRate() {
        return rate;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(key).append(":");
        sb.append(total).append(":");
        sb.append(hits).append(":");
        sb.append(rate);
        sb.append("]");

        return sb.toString();
    }
}
