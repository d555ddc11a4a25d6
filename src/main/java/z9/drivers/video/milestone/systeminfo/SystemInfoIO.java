/*
 * Builds one JAXBContext for the response class up front and turns a failure into
 * IllegalStateException. Each decode creates a fresh Unmarshaller, since a context may be shared
 * across threads but an unmarshaller may not.
 */
package z9.drivers.video.milestone.systeminfo;

import java.io.InputStream;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

/**
 * Decodes systeminfo.xml into a {@link SystemInfoMethodResponse}. Elements that it does not map are ignored.
 */
public class SystemInfoIO {

  private final JAXBContext context;

  public SystemInfoIO() {
    try {
      context = JAXBContext.newInstance(SystemInfoMethodResponse.class);
    } catch (JAXBException e) {
      throw new IllegalStateException(e);
    }
  }

  public SystemInfoMethodResponse decode(InputStream inputStream) throws JAXBException {
    return (SystemInfoMethodResponse) context.createUnmarshaller().unmarshal(inputStream);
  }
}
