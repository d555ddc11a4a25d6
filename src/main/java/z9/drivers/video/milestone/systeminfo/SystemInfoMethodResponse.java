/*
 * JAXB reads the methodresponse root through its fields and maps only the GetSystemInfoResult
 * child, as a boolean.
 */
package z9.drivers.video.milestone.systeminfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The decoded systeminfo.xml, a {@code <methodresponse>} document.
 */
@XmlRootElement(name = "methodresponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemInfoMethodResponse {

  /**
   * An absent element leaves the default false, which reads the same as an explicit false.
   */
  @XmlElement(name = "GetSystemInfoResult")
  private boolean getSystemInfoResult;

  /**
   * @return whether the server reported the system info as retrieved.
   */
  public boolean isGetSystemInfoResult() {
    return getSystemInfoResult;
  }
}
