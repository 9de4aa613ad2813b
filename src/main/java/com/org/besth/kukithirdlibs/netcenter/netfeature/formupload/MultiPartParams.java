/*
 * Builds an HTTP multipart/form-data request body in memory from text fields and files. Callers
 * add parts with the chained addTextPart and addFilePart, then call formContentBytes or
 * formContentLength. Text parts are written first. Each file part follows as a header, the file's
 * whole bytes and a CRLF, and the closing boundary comes last. Every part is framed by
 * BoundaryText, and contentBytes holds a built body so later calls can reuse it.
 */
package com.org.besth.kukithirdlibs.netcenter.netfeature.formupload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 *
 *
 * generate content entity which use key-values forms to pass parameters and multi-files to upload
 *
 * use the KEY-VALUES way which is the format of http form_data
 *
 *
 */
public class MultiPartParams{

    /**
     * Stored body. It is set by formContentLength, or to an empty array when building fails, and
     * only a non-empty value is reused by formContentBytes.
     */
    protected byte[] contentBytes;

    /**
     * Text fields keyed by form name. HashMap iteration order, not insertion order, decides the
     * order of these parts in the body.
     */
    protected Map< String, String > valuepairs = new HashMap<>();
    protected Map< String , MultiFileBody > multiFiles = new HashMap<>();

    /**
     * Delimiter between parts. Under the multipart format it must not occur inside any field value
     * or file content.
     */
    protected String BoundaryText = "------assdfe1452";


    /**
     * Example with boundary B, key a and value 1: the UTF-8 bytes of --B CRLF, then
     * Content-Disposition: form-data; name="a" CRLF, then an empty CRLF line, then 1 CRLF. Key and
     * value are inserted as given.
     */
    protected byte[] formTextInfo(Map.Entry<String, String> entry) throws UnsupportedEncodingException {

        StringBuilder sb = new StringBuilder();

        String key = entry.getKey() ;
        String value = entry.getValue() ;


        sb.append( "--"+BoundaryText+"\r\n" ) ;
        sb.append( "Content-Disposition: form-data; name=\""+key+"\""+ "\r\n" ) ;
        sb.append( "\r\n" ) ;
        sb.append( value + "\r\n" ) ;

        return sb.toString().getBytes( "UTF-8" ) ;
    }

    protected byte[] formFileHeadinfo(Map.Entry<String, MultiFileBody> entry) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        String fileFormName = entry.getKey() ;
        String newFileName = entry.getValue().content_file.getName() ;

        // A name set through setFileNewFormname replaces the file's own name in the filename
        // attribute; null keeps File.getName().
        if( entry.getValue().form_new_name != null )
        {
            newFileName = entry.getValue().form_new_name ;
        }

        sb.append( "--"+BoundaryText+"\r\n" ) ;
        sb.append( "Content-Disposition: form-data; name=\""+fileFormName+"\"; filename=\"" + newFileName
                + "\""+ "\r\n" ) ;
        sb.append( "Content-Type: " + getFileMimetype( entry.getValue().content_file ) + "\r\n" ) ;
        // The blank line ends the part headers, so formContentBytes can append the raw file bytes
        // right after them.
        sb.append( "\r\n" ) ;

        return sb.toString().getBytes( "UTF-8" ) ;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks, and a missing or unreadable file
     * throws IOException to the caller. The try-with-resources closes the file stream, and the
     * finally closes the buffer after its array is taken.
     */
    protected byte[] formFileContent( File file ) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream() ;

        try ( FileInputStream fis = new FileInputStream( file ) ) {
            byte[] buffer = new byte[ 1024 ] ;
            int length = 0 ;

            while( ( length = fis.read( buffer ) ) != -1 )
            {
                baos.write( buffer , 0 , length ) ;
            }

            return baos.toByteArray() ;
        }
        finally
        {
            baos.close() ;
        }
    }

	/**
	 * Adding the same key again replaces the earlier value. Returns this for chaining.
	 */
	public MultiPartParams addTextPart( String key, String value ) {
		valuepairs.put( key, value ) ;
		return this ;
	}

	/**
	 * A repeated key replaces the earlier file, so each form name carries one file.
	 */
	public MultiPartParams addFilePart( String key, MultiFileBody fileBody  ) {
		multiFiles.put( key , fileBody ) ;
		return this ;
	}



	public byte[] formContentBytes( ) {
        // An empty array, as stored after a failure, does not count as built, so the body is
        // rebuilt on the next call.
        if( contentBytes != null && contentBytes.length != 0 )
            return contentBytes ;

        ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
        try {
            if( valuepairs != null )
                for( Map.Entry<String, String > entry : valuepairs.entrySet() )
                {
                    byte[] bytes = formTextInfo(entry) ;
                    baos.write( bytes );
                }

            if( multiFiles != null )
                for( Map.Entry<String, MultiFileBody> entry : multiFiles.entrySet() )
                {
                    byte[] head_bytes = formFileHeadinfo( entry ) ;
                    baos.write( head_bytes );

                    byte[] content_bytes = formFileContent( entry.getValue().content_file ) ;
                    baos.write( content_bytes );

                    // Ends the file's data so the next boundary line starts on a new line.
                    baos.write( "\r\n".getBytes( "UTF-8" ) );
                }

            byte[] end_bytes = formEndinfo();
            baos.write( end_bytes );
            // Returned without being stored in contentBytes; formContentLength does the storing.
            return baos.toByteArray() ;
        } catch (UnsupportedEncodingException e) {
            // Encoding and file read errors are only printed, and control then reaches the
            // empty-array result below.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // no content create
        contentBytes = new byte[0] ;
        // On the failure path the body is empty and its length is 0.
        return contentBytes ;
    }


    public int formContentLength()
    {
        // Builds and stores the body on first use. A successful body is never empty, since it
        // holds at least the closing boundary, so later calls here and in formContentBytes return
        // this stored array and leave out parts added afterwards.
        if( contentBytes == null )
            contentBytes = formContentBytes() ;

        return contentBytes.length ;
    }


    public String getBoundaryText() {
        return BoundaryText;
    }

    /**
     * Set this before the body is built, because a stored contentBytes keeps the boundary it was
     * built with. The request's Content-Type header has to name the same boundary.
     */
    public MultiPartParams setBoundaryText(String boundaryText) {
        BoundaryText = boundaryText;
        return this ;
    }

    protected byte[] formEndinfo() throws UnsupportedEncodingException {
        // Closing delimiter is the boundary with two trailing dashes, for example --B-- CRLF for
        // boundary B.
        return ( "--" + BoundaryText + "--" + "\r\n" ).getBytes( "UTF-8" ) ;
    }

    protected String getFileMimetype( File file )
    {
        // Looks the type up by the file name through the JDK's file name map. A name the map
        // doesn't know gives null, and so application/octet-stream.
        FileNameMap map = URLConnection.getFileNameMap() ;
        String resultType = map.getContentTypeFor( file.getName() ) ;

        resultType = resultType == null ? "application/octet-stream" : resultType ;
        return resultType ;
    }

    /**
     * Pairs a file to upload with an optional replacement file name. The outer class reads both
     * private fields directly.
     */
    public static class MultiFileBody
    {
        private File content_file ;
        private String form_new_name ;


        public MultiFileBody( File file )
        {
            content_file = file ;
        }


        public MultiFileBody setFileNewFormname( String newName )
        {
            form_new_name = newName ;
            return this ;
        }
    }
}
