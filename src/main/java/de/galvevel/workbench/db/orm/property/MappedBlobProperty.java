/*
 * Maps a BLOB column to a byte[] held in a JavaFX ObjectProperty, with a Java null reference as
 * the null marker. Reading delegates to the static readBLOB, which copies the Blob's stream into
 * an array sized from blob.length(). Writing binds a typed SQL NULL for null, a zero-length binary
 * stream for an empty array, and a Blob stream for any other array.
 */
package de.galvevel.workbench.db.orm.property;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Property type bridging Database BLOB to a Java Bytearray, ie byte[]
 */
public class MappedBlobProperty extends MappedProperty<byte[], byte[], ObjectProperty<byte[]>> {

    /**
     * isValueNull compares by reference against this null, so an empty array is a value and not
     * null.
     */
    public static final byte[] NULL = null;
    
    public MappedBlobProperty(String columnName) {        
        super(new SimpleObjectProperty<byte[]>(), byte[].class, columnName);
    }
    
    public MappedBlobProperty(String columnName, byte[] value) {        
        super(new SimpleObjectProperty<byte[]>(value), byte[].class, columnName);
    }
    
    @Override
    public void setValueNull() {
        setValue(NULL);
    }

    @Override
    public boolean isValueNull() {
        return getValue()==NULL;
    }
    
    @Override
    public void mapColumnValue(ResultSet rs) throws SQLException {
        // A qualified name such as "t.data" becomes "DATA"; unqualified names pass through
        // unchanged.
        String columnName =  columnNameWithoutTablePrefix(getColumnName());

        byte[] bytesFromBLOB=readBLOB(rs, columnName);
        setValue(bytesFromBLOB);
    }
    
    /**
     * Returns null when the column is SQL NULL. Otherwise the array length is fixed from
     * blob.length() before any byte is read, and the stream fills it one byte at a time.
     */
    public static byte[] readBLOB(ResultSet rs, String columnName) throws SQLException {
        Blob blob = rs.getBlob(columnName);
        byte[] bytesFromBLOB=null;
        
        if (blob != null) {
            bytesFromBLOB=new byte[(int)blob.length()];
            // try-with-resources closes the stream on every path. An IOException is rethrown as an
            // SQLException carrying its message.
            try(BufferedInputStream binaryStreamReader = new BufferedInputStream(blob.getBinaryStream()) ) {

                int i = 0;
                int b = 0;
                while ((b = binaryStreamReader.read()) != -1) {
                    bytesFromBLOB[i] = (byte)b;
                    i++;
                }
            
            } catch (IOException e) {
                throw new SQLException("IO-Exception: obtaining String from BLOB" + e.getMessage());
            }
        }
        
        return bytesFromBLOB;
    }
    
    @Override
    public void setQueryParameter(PreparedStatement statement, int i) throws SQLException {
        if(isValueNull()) {
            statement.setNull(i, java.sql.Types.BLOB);
        }
        else {
            byte[] bytes = getValue();
            InputStream byteStream=new ByteArrayInputStream(bytes);
            int byteslen = bytes.length;
            // Zero-length arrays are bound with setBinaryStream, and non-empty ones with setBlob,
            // both with the exact length.
            if(byteslen==0)
                statement.setBinaryStream(i, byteStream, byteslen);
            else
                statement.setBlob(i, byteStream, byteslen);
        }
    }

    @Override
    public String getValueAsFormattedString() {
        // Shows no content: a non-null value gives "some bytes from column " plus the column name,
        // and null gives the empty marker.
        return isValueNull()? NULL_FORMATTED_STRING : "some bytes from column "+getColumnName()+"...";
    }
}
