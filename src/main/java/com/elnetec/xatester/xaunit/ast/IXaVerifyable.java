package com.elnetec.xatester.xaunit.ast;

/**
 * Any element that is verifyable should implement this
 */
public interface IXaVerifyable extends IXaExecutable {
  
}
