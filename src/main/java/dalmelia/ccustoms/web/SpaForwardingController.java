package dalmelia.ccustoms.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/** SPA 단일 페이지 라우팅 forwarding. 프런트 라우트 경로 → index.html. */
@Controller
public class SpaForwardingController {

    @GetMapping({"/login", "/dashboard", "/cases", "/cases/**", "/clients", "/ncustoms/**", "/mypage"})
    public String forward() {
        return "forward:/index.html";
    }
}
