// Stand-in for the EasyLocationUtility library (not served by the registries here): the app only names the type.
package com.dmgdesignuk.locationutils.easylocationutility;

public class EasyLocationUtility {
}
