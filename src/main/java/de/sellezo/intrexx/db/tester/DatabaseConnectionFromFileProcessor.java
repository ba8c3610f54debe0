/*
 * Opens a JDBC connection from a properties file named by a DatabaseConnectionFromFile annotation
 * and installs it as the test's only connection. AbstractDBTest.setUp runs this processor after
 * the context and any class-level DatabaseConnection are set up, and before data set connections
 * are resolved. The file supplies the keys driver, url, user and password.
 */
package de.sellezo.intrexx.db.tester;

import de.sellezo.intrexx.db.tester.annotations.AnnotationProcessor;
import de.sellezo.intrexx.db.tester.annotations.DatabaseConnectionFromFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;

/**
 * AnnotationProcessor that reads database properties from a
 * file and creates and sets a new connection using it.
 * 
 * 
 */
public class DatabaseConnectionFromFileProcessor
    implements AnnotationProcessor{

    @Override
    public void process(AbstractDBTest testClass, Method testMethod)
        throws Exception {
        DatabaseConnectionFromFile annotation = 
            testMethod.
                getAnnotation(DatabaseConnectionFromFile.class);
        
        // The method's annotation wins; the class annotation is read only when the method has
        // none.
        if(annotation == null) {
            annotation =
                testClass.getClass().
                getAnnotation(DatabaseConnectionFromFile.class);
        }

        if(annotation == null) {
            return;
        }
                

        // The filename is resolved against the working directory, so for package a.b and
        // "db.properties" it reads $SRCDIR/a/b/db.properties.
        File propertiesFile = new File(testClass.getWorkingDirectory(),
            annotation.filename());

        // load properties from file
        Properties properties = new Properties();
        try (BufferedReader reader = new BufferedReader(new FileReader(propertiesFile))) {
            properties.load(reader);
        }

        String driverClass = properties.getProperty("driver");
        String url = properties.getProperty("url");
        String user = properties.getProperty("user");
        String password = properties.getProperty("password");
        
        Class.forName(driverClass);
        Connection jdbcConnection =
            DriverManager.getConnection(url, user, password);
        
        DatabaseConnection connection =
            new DatabaseConnection(jdbcConnection);
                
        // A fresh map replaces, rather than extends, any connections set earlier in setUp, so data
        // sets must name "default" to reach this one.
        Map<String, IDatabaseConnection> connections =
            new HashMap<String, IDatabaseConnection>();
        
        // default connection refers to database connection based on filename
        connections.put("default", connection);
        
        testClass.setConnections(connections);
    }

}
