/*
 * Supplies the pool's connection lifecycle. create opens a DriverManager connection using the
 * credentials in JDBC's static fields, and wrap puts it in a DefaultPooledObject. validateObject
 * checks a connection with a trivial query, and destroyObject closes it when the pool discards it.
 */
package ru.dalsatro.oporalocal.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Creates pool connections to the "postgres" database on JDBC.host:JDBC.port as JDBC.user.
 */
public class JDBCClientFactory extends BasePooledObjectFactory<Connection> {
    @Override
    public Connection create() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", JDBC.user);
        p.setProperty("password", JDBC.password);
        return DriverManager.getConnection("jdbc:postgresql://" + JDBC.host + ":" + JDBC.port + "/postgres", p);
    }

    @Override
    public PooledObject<Connection> wrap(Connection connection) {
        return new DefaultPooledObject<>(connection);
    }

    @Override
    public boolean validateObject(PooledObject<Connection> obj) {
        try {
            try(PreparedStatement stm = obj.getObject().prepareStatement("select 1")) {
                ResultSet rs = stm.executeQuery();
                return rs.next();
            }
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void destroyObject(PooledObject<Connection> obj) throws SQLException {
        obj.getObject().close();
    }
}
