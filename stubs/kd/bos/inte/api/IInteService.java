/* Stand-in for the host's internationalisation service: the text direction ("ltr"/"rtl") of a language. */
package kd.bos.inte.api;

public interface IInteService {
    String queryDirectionByLang(String lang);
}
