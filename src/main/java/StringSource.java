/**
 * Supplies a list of names and a table of strings.
 */
public interface StringSource {
    
    public String[] getNames();
    
    public String[][] getTable();
    
}
