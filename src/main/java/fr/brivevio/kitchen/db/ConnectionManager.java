/*
 * Eager singleton, reached only through INSTANCE; its private constructor and its init method both
 * have empty bodies.
 */
package fr.brivevio.kitchen.db;

public class ConnectionManager 
{  
    public static final ConnectionManager INSTANCE = new ConnectionManager();  

    private ConnectionManager() {        
    }
    
    public void init() throws Exception {
        
    }  
}
